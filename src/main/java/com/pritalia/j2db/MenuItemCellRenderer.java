/*
 * Swaps a JMenuItem value for its text before the default rendering and restores its icon
 * afterwards.
 */
package com.pritalia.j2db;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;

/**
 * Renders MenuItem (by using label and icon fields).
 * 
 * 
 */
class MenuItemCellRenderer extends DefaultListCellRenderer
{

	private MenuItemCellRenderer()
	{
		super();
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		Icon icon = null;
		if (value != null && value instanceof JMenuItem)
		{
			icon = ((JMenuItem)value).getIcon();
			value = ((JMenuItem)value).getText();
		}
		// The default renderer clears the icon for non-Icon values, so the menu item's icon is set
		// only after this call; any other value ends with no icon.
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (c instanceof JLabel)
		{
			((JLabel)c).setIcon(icon);
		}
		return c;
	}

}
