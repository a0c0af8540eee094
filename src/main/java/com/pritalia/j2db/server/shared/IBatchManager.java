package com.pritalia.j2db.server.shared;

import java.util.List;

/**
 * Manages the batch clients of the application server.
 */
public interface IBatchManager
{
	public List<IBatchClient> getBatchClientProcesses();

	public IBatchClient createBatchClientProcess(String solutionName, String userName, String mode, String args, boolean disabled) throws Exception;

	public Thread startBatchClientProcess(IBatchClient batchClient);

	public void startBatchClients() throws Exception;

	public void saveBatchClients();

	public boolean isDisabled();

	public void setDisabled(boolean disabled);

	/**
	 * Called when the server leaves maintenance mode, so that the batch clients can start again.
	 */
	public void maintenanceModeEnded();
}
