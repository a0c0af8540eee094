package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.xmlimport.ServerSecurityAccess;

class UserManagerFactory implements IUserManagerFactory
{
	@Override
	public IUserManager createUserManager(IDataServer ds)
	{
		return new ServerSecurityAccess(ds);
	}
}
