/*
 * Logs a tracking statement to the data server through logClientStatementBeforeExecute, run as a
 * Runnable that holds the statement and a timestamp.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ITrackingSQLStatement;

import java.sql.Timestamp;
import java.util.Date;

class StatementTrackingTask implements Runnable
{

	private final ITrackingSQLStatement statement;
	private final Timestamp timestamp;

	private final DataServerImpl manager;

	StatementTrackingTask(DataServerImpl manager, final ITrackingSQLStatement statement)
	{
		this.manager = manager;
		// The time is taken when the task is built, not when it runs, so a queued task still logs
		// when it was created.
		this.timestamp = new Timestamp(new Date().getTime());
		this.statement = statement;
	}

	@Override
	public void run()
	{
		manager.logClientStatementBeforeExecute(statement, timestamp);
	}
}
