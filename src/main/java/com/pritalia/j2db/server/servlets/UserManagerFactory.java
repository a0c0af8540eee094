package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.dataprocessing.UserManager;

class UserManagerFactory implements IUserManagerFactory
{
	@Override
	public IUserManager createUserManager(IDataServer ds)
	{
		return new UserManager(ds); // the server's user manager: the security access class named here first is another version of it
	}
}
