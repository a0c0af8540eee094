package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.dataprocessing.IDataServer;

/**
 * Creates the user manager of the application server on top of its data server.
 */
public interface IUserManagerFactory
{
	public IUserManager createUserManager(IDataServer dataServer);
}
