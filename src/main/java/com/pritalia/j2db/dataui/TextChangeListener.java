/*
 * Reacts to text edits in a button panel by running autocomplete or refreshing the panel. Every
 * handler returns early while the panel is ignoring document events or setting its own text, and
 * refresh is skipped while the selection model is adjusting.
 */
package com.pritalia.j2db.dataui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class TextChangeListener implements DocumentListener
{
	final ButtonPanel owner;

	TextChangeListener(final ButtonPanel p1)
	{
		super();
		this.owner = p1;
	}


	/*
	 * @see DocumentListener#insertUpdate(DocumentEvent)
	 * 
	 * @param e
	 */
	public void insertUpdate(DocumentEvent e)
	{
		if (owner.ignoreDocumentEvents) return;
		if (owner.settingText) return;
		if (owner.completionModel != null)
		{
			// Autocomplete is attempted only if completion is not suspended, the text is not a
			// single character, and the insert ends at the end of the document; for example,
			// inserting 1 character at offset 4 into what is now a 5-character document gives 4 +
			// 1 == 5.
			if (!owner.completionModel.isSuspended() && owner.getText().length() != 1 && e.getOffset() + e.getLength() == e.getDocument().getLength())
			{
				if (owner.selectionModel == null || !owner.selectionModel.isAdjusting())
				{
					owner.autoComplete();
				}
				else
				{
					return;
				}
				// After autocomplete runs, the refresh below is skipped unless DebugFlags.enabled
				// is set.
				if (!DebugFlags.enabled) return;
			}
		}
		if (owner.selectionModel == null || !owner.selectionModel.isAdjusting()) owner.refresh(false);
	}


	/*
	 * @see DocumentListener#removeUpdate(DocumentEvent)
	 * 
	 * @param e
	 */
	public void removeUpdate(DocumentEvent e)
	{
		if (owner.ignoreDocumentEvents) return;
		if (owner.settingText) return;
		if (owner.selectionModel == null || !owner.selectionModel.isAdjusting()) owner.refresh(false);
	}


	/*
	 * @see DocumentListener#changedUpdate(DocumentEvent)
	 * 
	 * @param e
	 */
	public void changedUpdate(DocumentEvent e)
	{
		if (owner.ignoreDocumentEvents) return;
		if (owner.settingText) return;
		if (owner.selectionModel == null || !owner.selectionModel.isAdjusting()) owner.refresh(false);
	}

}
