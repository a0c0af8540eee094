/*
 * Document listener that closes a combo box field's popup on any kind of text change (insert,
 * remove or attribute change), so the list of choices does not stay open while the user edits.
 */
package com.pritalia.j2db.dataui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class PopupHideOnEditListener implements DocumentListener
{
	final ComboBoxField owner;

	PopupHideOnEditListener(final ComboBoxField p1)
	{
		super();
		this.owner = p1;
	}


	/*
	 * @see DocumentListener#changedUpdate(DocumentEvent)
	 * 
	 * @param e
	 */
	public void changedUpdate(DocumentEvent e)
	{
		// The popup is hidden only if it is showing, so edits made while it is closed do nothing.
		if (owner.isPopupVisible())
		{
			owner.hidePopup();
		}
	}


	/*
	 * @see DocumentListener#insertUpdate(DocumentEvent)
	 * 
	 * @param e
	 */
	public void insertUpdate(DocumentEvent e)
	{
		if (owner.isPopupVisible())
		{
			owner.hidePopup();
		}
	}


	/*
	 * @see DocumentListener#removeUpdate(DocumentEvent)
	 * 
	 * @param e
	 */
	public void removeUpdate(DocumentEvent e)
	{
		if (owner.isPopupVisible())
		{
			owner.hidePopup();
		}
	}

}
