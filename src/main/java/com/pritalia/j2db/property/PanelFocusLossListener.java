/*
 * On focus loss, unless focus moves to the i18n table or the filter field, passes the panel's
 * value field text to updateValue.
 */
package com.pritalia.j2db.property;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class PanelFocusLossListener implements FocusListener
{
	final I18NPanel panel;

	PanelFocusLossListener(I18NPanel i18nPanel)
	{
		panel = i18nPanel;
	}


	public void focusGained(FocusEvent e)
	{
	}


	public void focusLost(FocusEvent e)
	{
		if (e.getOppositeComponent() != panel.getI18NTable() && e.getOppositeComponent() != panel.getFilterField())
		{
			panel.updateValue(panel.getValueField().getText());
		}
	}
}
