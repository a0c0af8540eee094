/*
 * Runnable that asks the stored CommandTarget to request focus, so the request can be run later by
 * whatever schedules it.
 */
package com.pritalia.j2db.dataui;

class FocusRequestTask implements Runnable
{
	final CommandTarget editor;

	FocusRequestTask(CommandTarget CommandTarget)
	{
		this.editor = CommandTarget;
	}

	/** 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		editor.requestFocus();
	}
}
