/*
 * Repository factory that hands out the one PersistEditor given at construction. Every remote
 * repository request returns that same editor, whatever server manager and properties are passed,
 * and developer repository requests get null.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.server.persistence.PersistEditor;

import java.util.Properties;

class RemoteRepositoryFactory implements IRepositoryFactory
{

	private final PersistEditor persistEditor;
	final ServerStarterImpl server;

	RemoteRepositoryFactory(ServerStarterImpl server, PersistEditor persistEditor)
	{
		this.server = server;
		this.persistEditor = persistEditor;
	}

	@Override
	public IRepository getRemoteRepository(IServerManagerInternal sm, Properties properties)
	{
		// The same instance goes to all callers, so any state kept in the editor is shared between
		// them.
		return persistEditor;
	}

	@Override
	public IDeveloperRepository getDeveloperRepository(IServerManagerInternal sm, Properties properties)
	{
		return null;
	}
}
