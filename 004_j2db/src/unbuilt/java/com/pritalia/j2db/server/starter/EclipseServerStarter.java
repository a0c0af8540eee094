/*
 * Implements the application-server starter hook by handing the four factories straight to the
 * standalone starter's developer entry point, so it shares that method's toggle handling.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.eclipse.appserver.IApplicationServerStarter;
import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.server.IApplicationServerSingleton;
import com.pritalia.j2db.server.IUserManagerFactory;
import com.pritalia.j2db.server.IWebClientSessionFactory;

public class EclipseServerStarter implements IApplicationServerStarter
{
	/**
	 * Any exception from server initialization propagates unchanged to the caller.
	 */
	public IApplicationServerSingleton startApplicationServer(IRepositoryFactory repositoryFactory, IDebugClientHandler debugClientHandler, IWebClientSessionFactory webClientSessionFactory, IUserManagerFactory userManagerFactory) throws Exception
	{
		return StandaloneServerStarter.initFromDeveloper(repositoryFactory,debugClientHandler,webClientSessionFactory,userManagerFactory);
	}

}
