/*
 * Runnable that, when run, passes its tracking statement to the coordinator's trackStatement
 * together with the coordinator it was built with.
 */
package com.pritalia.j2db.dataprocessing;

class StatementTrackingTask implements Runnable
{
	private final ITrackingSQLStatement statement;
	final ClientDataCoordinator manager;

	StatementTrackingTask(ClientDataCoordinator manager, ITrackingSQLStatement statement)
	{
		this.manager = manager;
		this.statement = statement;
	}

	public void run()
	{
		ClientDataCoordinator.trackStatement(manager, statement);
	}
}
