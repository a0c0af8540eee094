/*
 * Document listener that hides the LookupCombo's popup on any insert, removal or attribute change
 * in the watched document, if the popup is showing.
 */
package com.pritalia.j2db.dataui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class LookupPopupHider implements DocumentListener
{
	final LookupCombo owner;

	LookupPopupHider(LookupCombo paramLookupCombo)
	{
		this.owner = paramLookupCombo;
	}

	public void changedUpdate(DocumentEvent e)
	{
		if (this.owner.isPopupVisible()) this.owner.hidePopup();
	}

	public void insertUpdate(DocumentEvent e)
	{
		if (this.owner.isPopupVisible()) this.owner.hidePopup();
	}

	public void removeUpdate(DocumentEvent e)
	{
		if (this.owner.isPopupVisible()) this.owner.hidePopup();
	}
}
