/*
 * Runnable that, when run, asks the combo box field to take keyboard focus; it holds no other
 * state.
 */
package com.pritalia.j2db.dataui;

/**
 * Editor focus requester.
 */
class EditorFocusRunnable implements Runnable
{
	final ComboBoxField comboBoxField;

	EditorFocusRunnable(ComboBoxField comboBoxField)
	{
		this.comboBoxField = comboBoxField;
	}

	public void run()
	{
		comboBoxField.requestFocus();
	}
}
