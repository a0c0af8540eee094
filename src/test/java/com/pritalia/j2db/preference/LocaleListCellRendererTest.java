package com.pritalia.j2db.preference;

import static org.junit.Assert.assertEquals;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

/**
 * A special locale given as a string shows as that string, with display names on too.
 */
public class LocaleListCellRendererTest
{
	@Test
	public void showsSpecialLocaleStringWithDisplayNames()
	{
		PreferencePanel.showDisplayNames = true;
		try
		{
			JLabel label = (JLabel)new LocaleListCellRenderer(null, null).getListCellRendererComponent(new JList(), "special", 0, false, false);
			assertEquals("special", label.getText());
		}
		finally
		{
			PreferencePanel.showDisplayNames = false;
		}
	}
}
