/*
 * Runnable that calls updateRows on the given FoundSet when run.
 */
package com.pritalia.j2db.dataprocessing;

class RefreshRunnable implements Runnable
{
	final FoundSet owner;

	RefreshRunnable(FoundSet rtm)
	{
		owner = rtm;
	}

	public void run()
	{
		owner.updateRows();
	}
}
