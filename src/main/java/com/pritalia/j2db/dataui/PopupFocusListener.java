/*
 * Ties a combo box's popup to focus. Gaining focus opens the popup if the box is visible, enabled
 * and closed. Losing focus closes it unless focus moved to a Window. Exceptions from either call
 * are ignored.
 */
package com.pritalia.j2db.dataui;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class PopupFocusListener implements FocusListener
{
	final ComboBoxField combo;

	PopupFocusListener(ComboBoxField combo)
	{
		this.combo = combo;
	}

	public void focusGained(FocusEvent e)
	{
		if (!combo.isPopupVisible() && combo.isVisible() && combo.isEnabled())
		{
			try
			{
				combo.showPopup();
			}
			catch (Exception e1)
			{
				// ignore
			}
		}
	}

	public void focusLost(FocusEvent e)
	{
		if (combo.isPopupVisible() && combo.isVisible())
		{
			try
			{
				if (!(e.getOppositeComponent() instanceof Window))
				{
					combo.hidePopup();
				}
			}
			catch (Exception e1)
			{
				// ignore
			}
		}
	}
}
