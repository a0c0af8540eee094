/*
 * Action listener that passes each action event on to the i18n panel's filter handling.
 */
package com.pritalia.j2db.property;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelFilterActionListener implements ActionListener
{
	final I18NPanel panel;

	PanelFilterActionListener(I18NPanel i18nPanel)
	{
		panel = i18nPanel;
	}


	public void actionPerformed(ActionEvent e)
	{
		panel.handleFilterAction();
	}
}
