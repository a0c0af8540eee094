/*
 * Checks the locale preference page. Its list must be sorted by each locale's display name in that
 * locale's own language, ignoring case. The renderer must show that native name, and handleOK must
 * make the selected locale the JVM default. The defaults are restored afterwards.
 */
package com.pritalia.j2db.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

/**
 * The locale preference page: the locales listed by their own names in order, the chosen one made the default.
 */
public class LocalePanelTest
{
	@Test
	public void listsLocalesByNameAndAppliesChoice()
	{
		// The default is saved so the finally block can restore it for later tests.
		Locale old = Locale.getDefault();
		try
		{
			LocalePanel panel = new LocalePanel();
			JList list = panel.getLocaleList();
			int german = -1;
			for (int i = 0; i < list.getModel().getSize(); i++)
			{
				Locale locale = (Locale)list.getModel().getElementAt(i);
				if (i > 0)
				{
					Locale previous = (Locale)list.getModel().getElementAt(i - 1);
					// Each pair is compared by names in their own languages, so the order need not
					// match sorting by the current default's names.
					assertTrue(previous.getDisplayName(previous).compareToIgnoreCase(locale.getDisplayName(locale)) <= 0);
				}
				if (locale.equals(Locale.GERMANY)) german = i;
			}
			// Germany renders by its German name, not by the name in the test's default locale.
			JLabel label = (JLabel)list.getCellRenderer().getListCellRendererComponent(list, Locale.GERMANY, german, false, false);
			assertEquals("Deutsch (Deutschland)", label.getText());
			list.setSelectedIndex(german);
			panel.handleOK();
			assertEquals(Locale.GERMANY, Locale.getDefault());
		}
		finally
		{
			Locale.setDefault(old);
			// Both defaults are reset, so components created by later tests do not pick up German.
			JComponent.setDefaultLocale(old);
		}
	}
}
