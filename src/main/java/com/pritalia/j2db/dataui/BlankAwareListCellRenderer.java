/*
 * List cell renderer that pins its preferred size when the value is a blank String and clears any
 * pinned size for every other value, then lets DefaultListCellRenderer do the usual rendering.
 */
package com.pritalia.j2db.dataui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class BlankAwareListCellRenderer extends DefaultListCellRenderer
{
	final ButtonPanel owner;

	BlankAwareListCellRenderer(ButtonPanel host)
	{
		super();
		this.owner = host;
	}

	/** 
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// trim().length() == 0 matches both "" and whitespace-only text such as "   ".
		if (value instanceof String && ((String)value).trim().length() == 0)
		{
			setText(""); // set table row size
			Dimension d = getPreferredSize();
			setText(""); // reset
			setPreferredSize(d); // adjust text field so ok cursor fits
			if (DebugFlags.debug)
			{
				setPreferredSize(null);
			}
		}
		else
		{
			// One renderer instance paints every cell, so a size pinned for a blank cell must be
			// cleared here or it would carry over to the following cells.
			setPreferredSize(null);
		}
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
