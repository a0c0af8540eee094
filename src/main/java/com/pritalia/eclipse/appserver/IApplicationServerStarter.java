/*
 * Lets the IDE host start the application server in its own process, supplying the factories and
 * the debug client handler the server runs with.
 */
package com.pritalia.eclipse.appserver;

import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;

/**
 * What the IDE host asks of the starter it loads to run the application server in its own process.
 */
public interface IApplicationServerStarter
{
	/**
	 * Returns the server's singleton once it has started.
	 */
	public IApplicationServerSingleton startApplicationServer(IRepositoryFactory repositoryFactory, IDebugClientHandler debugClientHandler,
		IWebClientSessionFactory webClientSessionFactory, IUserManagerFactory userManagerFactory) throws Exception;

	/**
	 * Starts the server for a standalone client; the four booleans switch features whose effect is
	 * left to the implementation.
	 */
	public void startStandalone(IRepositoryFactory repositoryFactory, IDebugClientHandler debugClientHandler, IWebClientSessionFactory webClientSessionFactory,
		IUserManagerFactory userManagerFactory, boolean solutionOpenAndCloseMethods, boolean fieldValidation, boolean foundsetMethods,
		boolean formOpenCloseMethods) throws Exception;
}
