/*
 * Solution handler for the runtime client that takes the repository and the active solutions
 * directly from the client it was given.
 */
package com.pritalia.j2db.runtime;

import com.pritalia.j2db.persistence.IActiveSolutionHandler;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * Simple solution handler that just returns the active solutions from the runtime client's solutions.
 */
class RuntimeSolutionHandler implements IActiveSolutionHandler
{
	final J2DBRuntimeClient client;

	RuntimeSolutionHandler(J2DBRuntimeClient client)
	{
		this.client = client;
	}

	public IRepository getRepository()
	{
		return client.getRepository();
	}

	/**
	 * Empty body, so solutions passed here are not stored anywhere.
	 */
	public void saveActiveSolution(Solution solution) throws IOException
	{
	}

	public Solution[] loadActiveSolutions(RootObjectMetaData[] knownSolutionDefs) throws RepositoryException, RemoteException
	{
		// knownSolutionDefs is not consulted; every value in client.solutions is returned, and
		// null rather than an empty array when the map is null or empty.
		if (client.solutions != null && client.solutions.size() > 0)
		{
			return (Solution[])client.solutions.values().toArray(new Solution[0]);
		}
		return null;
	}
}
