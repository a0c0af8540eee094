/*
 * The client session that IDebugClientHandler creates: it chooses whether a login solution is
 * used, loads a solution by name and shuts down.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.ClientInfo;

import java.util.Map;

public interface ISessionClient
{
	void setUseLoginSolution(boolean useLoginSolution);

	void loadSolution(String solutionName) throws Exception;

	Map<Object, Object> getRuntimeProperties();

	Object getFoundSetManager();

	ClientInfo getClientInfo();

	boolean shutDown(boolean force);
}
