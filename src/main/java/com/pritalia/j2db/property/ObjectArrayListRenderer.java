/*
 * Shows each list entry, an Object array, by its second element cast to a String, and shows a
 * single space for null entries.
 */
package com.pritalia.j2db.property;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class ObjectArrayListRenderer extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;
	final I18NPanel panel;

	ObjectArrayListRenderer(I18NPanel panel)
	{
		super();
		this.panel = panel;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		String tmp = " "; // a blank cell keeps its height
		if (value != null)
		{
			// Element 0 is never displayed; each entry needs at least two elements and a String or
			// null at index 1.
			tmp = (String)((Object[])value)[1];
		}
		return super.getListCellRendererComponent(list, tmp, index, isSelected, cellHasFocus);
	}
}
