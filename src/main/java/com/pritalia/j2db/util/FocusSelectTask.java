/*
 * Moves keyboard focus to the label's popup editor and, when the label selects on focus, selects
 * all its contents.
 */
package com.pritalia.j2db.util;

class FocusSelectTask implements Runnable
{
	final EditableLabel editableLabel;

	FocusSelectTask(EditableLabel editableLabel)
	{
		this.editableLabel = editableLabel;
	}

	public void run()
	{
		this.editableLabel.getPopupEditor().requestFocus();
		if (this.editableLabel.isSelectOnFocus())
		{
			this.editableLabel.getPopupEditor().selectAll();
		}
	}
}
