package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.server.dataprocessing.UserManager;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerFactory;

/**
 * User manager factory the starter registers when no other one is set: users and groups are kept in the repository tables.
 */
class StarterUserManagerFactory implements IUserManagerFactory
{
	final ApplicationServerStarter starter;

	StarterUserManagerFactory(ApplicationServerStarter starter)
	{
		this.starter = starter;
	}

	public IUserManager createUserManager(IDataServer dataServer)
	{
		return new UserManager(dataServer);
	}
}
