package com.pritalia.j2db.persistence;

import java.util.Properties;

/**
 * Gives out the repository; found as a service by the application server.
 */
public interface IRepositoryFactory
{
	public IRemoteRepository getRemoteRepository(IServerManagerInternal serverManager, Properties settings);

	/**
	 * @return the repository that can be changed, null when this factory gives none
	 */
	public IDeveloperRepository getDeveloperRepository(IServerManagerInternal serverManager, Properties settings);
}
