package com.pritalia.automation.standalone;

import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;

import java.util.Properties;

/**
 * Repository factory of the standalone client: hands out the repository of the repository server of the in-process application server.
 */
public class StartupHandler implements IRepositoryFactory
{
	private final StandaloneClient client;
	private IRemoteRepository repository;

	public StartupHandler(StandaloneClient client)
	{
		this.client = client;
	}

	public synchronized IRemoteRepository getRemoteRepository(IServerManagerInternal serverManager, Properties settings)
	{
		if (repository == null)
		{
			try
			{
				repository = ((DatabaseServer)serverManager.getRepositoryServer()).loadRepository();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		return repository;
	}

	/**
	 * The standalone client changes no repository.
	 */
	public IDeveloperRepository getDeveloperRepository(IServerManagerInternal serverManager, Properties settings)
	{
		return null;
	}
}
