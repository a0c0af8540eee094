/*
 * Default user manager factory that wraps the given data server in a new UserManager on each call.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.server.dataprocessing.UserManager;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerFactory;

class DefaultUserManagerFactory implements IUserManagerFactory
{
	final ServerStarterImpl server;

	DefaultUserManagerFactory(ServerStarterImpl server)
	{
		this.server = server;
	}

	@Override
	public IUserManager createUserManager(IDataServer dataServer)
	{
		// Each call makes a fresh instance, so no user manager is shared between callers or data
		// servers.
		return new UserManager(dataServer);
	}
}
