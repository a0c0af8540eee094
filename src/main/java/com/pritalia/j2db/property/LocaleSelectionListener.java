/*
 * On a new combo selection, saves edits for the shown locale, stores the new locale, informs any
 * callback and reloads the messages.
 */
package com.pritalia.j2db.property;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class LocaleSelectionListener implements ItemListener
{
	final I18NPanel panel;

	LocaleSelectionListener(I18NPanel i18nPanel)
	{
		panel = i18nPanel;
	}


	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			// we first save changes from the displayed locale.
			panel.saveChanges();
			// Combo items are arrays whose element 0 is the locale string.
			panel.defaultLocale = (String)((Object[])I18NPanel.getLocaleComboBox(panel).getSelectedItem())[0];
			if (panel.callback != null) panel.callback.loadLocale(panel.defaultLocale);
			panel.loadMessages();
		}
	}
}
