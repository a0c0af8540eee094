package com.pritalia.j2db.shared;

import com.pritalia.j2db.persistence.InfoChannel;

import java.util.List;

public interface IBatchManager 
{

	/**
	 *  Returns a list with available IBatchClient objects
	 * @return list of IBatchClient
	 */
	List<IBatchClient> getBatchClientProcesses();
	
	/**
	 * Start the Batch Client Threads 
	 * @param client
	 * @param infoChannel
	 * @return Thread
	 */
	Thread startBatchClientProcess(IBatchClient client, InfoChannel infoChannel);
	
	/**
	 * Create the batch client object
	 * @param username 
	 * @param password
	 * @param solutionName
	 * @param startArguments
	 * @param disabled
	 * @return IBatchClient
	 * @throws Exception
	 */
	IBatchClient createBatchClientProcess(String solutionName, String startArguments, String username, String password, boolean disabled) throws Exception;

}
