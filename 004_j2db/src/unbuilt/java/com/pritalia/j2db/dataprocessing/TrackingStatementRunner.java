/*
 * Runnable wrapper that passes one tracking statement to the coordinator's
 * handleTrackingStatement, so that handling can be scheduled as a task instead of being called
 * directly.
 */
package com.pritalia.j2db.dataprocessing;

class TrackingStatementRunner implements Runnable
{
	private final ITrackingSQLStatement statement;
	final ClientDataCoordinator coordinator;

	TrackingStatementRunner(ClientDataCoordinator clientDataCoordinator, ITrackingSQLStatement sqlStatement)
	{
		this.coordinator = clientDataCoordinator;
		this.statement = sqlStatement;
	}

	public void run()
	{
		coordinator.handleTrackingStatement(statement);
	}
}
