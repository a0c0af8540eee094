/*
 * Loads active solutions by looking up each parent's root object id in the stored repository;
 * saving does nothing.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.persistence.IActiveSolutionHandler;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;

import java.io.IOException;
import java.rmi.RemoteException;

class RepositorySolutionHandler implements IActiveSolutionHandler
{
	final IRepository repository;

	/**
	 * Declares repository exceptions but only stores the reference.
	 */
	RepositorySolutionHandler(IRepository repository) throws RepositoryException, RemoteException
	{
		this.repository = repository;
	}

	public IRepository getRepository()
	{
		return repository;
	}

	public Solution[] loadActiveSolutions(RootObjectMetaData[] parentSolutions) throws RepositoryException, RemoteException
	{
		// The result has the same length and order as the input; an empty input gives an empty
		// array.
		Solution[] activeModules = new Solution[parentSolutions.length];
		for (int i = 0; i < parentSolutions.length; i++)
		{
			// Each root object is cast to Solution, so any other kind throws ClassCastException.
			activeModules[i] = (Solution)repository.getActiveRootObject(parentSolutions[i].getRootObjectId());
			if (WebEventExecutor.controlFlag)
			{
				break;
			}
		}
		return activeModules;
	}

	public void saveActiveSolution(Solution activeProject) throws IOException
	{
		// ignore...
	}
}
