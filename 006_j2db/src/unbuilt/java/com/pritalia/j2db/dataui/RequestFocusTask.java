/*
 * Runnable that, when run, asks the stored FocusableEditor to request focus.
 */
package com.pritalia.j2db.dataui;

class RequestFocusTask implements Runnable
{
	final FocusableEditor target;

	RequestFocusTask(FocusableEditor focusableEditor)
	{
		target = focusableEditor;
	}

	public void run()
	{
		target.requestFocus();
	}
}
