/*
 * Runnable that, when run, calls requestFocus on the FocusableEditor it was given at construction.
 */
package com.pritalia.j2db.dataui;

class RequestFocusRunnable implements Runnable
{
	final FocusableEditor target;

	RequestFocusRunnable(FocusableEditor focusableeditor)
	{
		target = focusableeditor;
	}

	public void run()
	{
		target.requestFocus();
	}
}
