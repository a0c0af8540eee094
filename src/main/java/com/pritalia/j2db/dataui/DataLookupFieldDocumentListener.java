/*
 * Reacts to edits of a lookup field's document. Events are ignored while the field is changing its
 * own text or setting a value. Typing appended at the end of a field whose lookup model is not a
 * fixed list triggers auto-completion. Other edits open the popup if it is not already showing.
 */
package com.pritalia.j2db.dataui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DataLookupFieldDocumentListener implements DocumentListener
{
	final DataLookupField lookupField;

	DataLookupFieldDocumentListener(DataLookupField lookupField)
	{
		this.lookupField = lookupField;
	}

	public void insertUpdate(DocumentEvent e)
	{
		// Skipping programmatic text changes keeps them from reopening the popup or re-running
		// auto-completion.
		if (DataLookupField.isChangingText(lookupField) || lookupField.settingValue) return;

		// characters added at the end of the field
		if (lookupField.lookupModel != null && !lookupField.lookupModel.isFixedList() && lookupField.getText().length() != 1 && e.getOffset() + e.getLength() == e.getDocument().getLength())
		{
			// When the popup is already open, text typed at the end neither completes nor reopens
			// it.
			if (lookupField.popup != null && lookupField.popup.isShowing()) return;

			lookupField.autoComplete();
			return;
		}

		// Also reached when the text is exactly one character long, when the insertion is not at
		// the end, or when the list is fixed or absent, so these cases open the popup instead of
		// completing.
		if (lookupField.popup == null || !lookupField.popup.isShowing()) lookupField.showPopup(false);
	}

	public void removeUpdate(DocumentEvent e)
	{
		if (DataLookupField.isChangingText(lookupField) || lookupField.settingValue) return;

		if (lookupField.popup == null || !lookupField.popup.isShowing()) lookupField.showPopup(false);
	}

	public void changedUpdate(DocumentEvent e)
	{
		if (DataLookupField.isChangingText(lookupField) || lookupField.settingValue) return;

		if (lookupField.popup == null || !lookupField.popup.isShowing()) lookupField.showPopup(false);
	}
}
