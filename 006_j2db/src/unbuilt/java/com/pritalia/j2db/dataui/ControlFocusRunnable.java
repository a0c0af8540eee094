/*
 * Runnable that, when run, asks the held focusable component to take keyboard focus; it does
 * nothing else.
 */
package com.pritalia.j2db.dataui;

/**
 * afterwards focus requester.
 */
class ControlFocusRunnable implements Runnable
{
	final FocusableComponent textField;

	ControlFocusRunnable(FocusableComponent textField)
	{
		this.textField = textField;
	}

	public void run()
	{
		textField.requestFocus();
	}
}
