/*
 * Runnable that makes the LookupCombo given at construction request focus when run.
 */
package com.pritalia.j2db.dataui;

class LookupFocusTask implements Runnable
{
	final LookupCombo owner;

	LookupFocusTask(LookupCombo paramLookupCombo)
	{
		this.owner = paramLookupCombo;
	}

	public void run()
	{
		this.owner.requestFocus();
	}
}
