package com.pritalia.j2db.preference;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class LocaleListCellRenderer extends DefaultListCellRenderer
{
	// The calling class.
	final LocalePanel owner;

	/**
	 * Constructor for the LocaleListCellRenderer.
	 * 
	 */
	private LocaleListCellRenderer(LocalePanel localepanel)
	{
		owner = localepanel;
	}

	/**
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	public Component getListCellRendererComponent(JList jlist, Object obj, int i, boolean flag, boolean flag1)
	{
		String name = "";
		if (obj != null && obj instanceof String)
		{
			// If the locale is special then just use the given string values
			String loc = obj.toString();
			name = loc;
			if (PreferencePanel.showDisplayNames)
			{
				name = loc;
			}
		}
		else
		{
			name = (obj == null) ? " " : ((Locale)obj).getDisplayName((Locale)obj);

		}
		return super.getListCellRendererComponent(jlist, name, i, flag, flag1);
	}

	LocaleListCellRenderer(LocalePanel localepanel, SyntheticAccessTag syntheticaccesstag)
	{
		this(localepanel);
	}
}
