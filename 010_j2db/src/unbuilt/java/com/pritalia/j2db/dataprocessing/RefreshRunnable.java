package com.pritalia.j2db.dataprocessing;

class RefreshRunnable implements Runnable
{
	final RowTableModel owner;

	RefreshRunnable(RowTableModel rtm)
	{
		owner = rtm;
	}

	public void run()
	{
		owner.rowUpdater.updateRows();
	}
}
