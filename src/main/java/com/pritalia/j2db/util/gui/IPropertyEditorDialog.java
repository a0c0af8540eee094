package com.pritalia.j2db.util.gui;

/**
 * A property editor's custom editor that shows itself as a dialog.
 */
public interface IPropertyEditorDialog
{
	/**
	 * Shows the dialog until it is closed.
	 *
	 * @return 1 when the edit was accepted, 0 when it was cancelled
	 */
	public int showDialog();
}
