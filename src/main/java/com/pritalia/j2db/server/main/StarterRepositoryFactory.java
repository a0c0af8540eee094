package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.server.transaction.CompactingRepository;

import java.util.Properties;

/**
 * Repository factory the starter registers when no other one is set: it hands out the repository loaded from the repository server.
 */
class StarterRepositoryFactory implements IRepositoryFactory
{
	final ApplicationServerStarter starter;
	private final CompactingRepository repository;

	StarterRepositoryFactory(ApplicationServerStarter starter, CompactingRepository repository)
	{
		this.starter = starter;
		this.repository = repository;
	}

	public IRemoteRepository getRemoteRepository(IServerManagerInternal serverManager, Properties settings)
	{
		return repository;
	}

	/**
	 * The server itself has no developer repository, a developer registers its own factory.
	 */
	public IDeveloperRepository getDeveloperRepository(IServerManagerInternal serverManager, Properties settings)
	{
		return null;
	}
}
