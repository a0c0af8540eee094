package com.pritalia.j2db.dataui;

/**
 * Transfers the focus to a field.
 */
class FieldFocusRunnable implements Runnable
{
	final FocusableComponent field;

	FieldFocusRunnable(FocusableComponent field)
	{
		this.field = field;
	}

	public void run()
	{
		field.requestFocus();
	}
}
