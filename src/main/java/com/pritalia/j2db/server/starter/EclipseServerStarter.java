/*
 * Adapts the IApplicationServerStarter interface to StandaloneServerStarter so the server can be
 * started from the Eclipse side. startApplicationServer starts the server with three fixed true
 * flags and the Settings instance, then returns the singleton from ApplicationServerRegistry.
 * startStandalone passes the caller's flags through and afterwards may change the shared
 * standaloneActive flag.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.server.importer.AccessStats;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.eclipse.appserver.IApplicationServerStarter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;

public class EclipseServerStarter implements IApplicationServerStarter
{
	public IApplicationServerSingleton startApplicationServer(IRepositoryFactory repositoryFactory, IDebugClientHandler rah,
		IWebClientSessionFactory webClientSessionFactory, IUserManagerFactory userManagerFactory) throws Exception
	{
		StandaloneServerStarter.initStandalone(repositoryFactory, rah, null, webClientSessionFactory, userManagerFactory, true, true, true, Settings.getInstance());
		// The singleton is taken from the registry once the start call has completed.
		return ApplicationServerRegistry.get();
	}

	public void startStandalone(IRepositoryFactory repositoryFactory, IDebugClientHandler rah, IWebClientSessionFactory webClientSessionFactory,
		IUserManagerFactory userManagerFactory, boolean solutionOpenAndCloseMethods, boolean fieldValidation, boolean foundsetMethods,
		boolean formOpenCloseAbouseMethods) throws Exception
	{
		// The flag is read before starting so the change below depends on its state on entry.
		boolean wasActive = StandaloneServerStarter.standaloneActive;
		StandaloneServerStarter.initStandalone(repositoryFactory, rah, null, webClientSessionFactory, userManagerFactory, solutionOpenAndCloseMethods,
			fieldValidation, foundsetMethods, Settings.getInstance());
		// standaloneActive is changed only when AccessStats.accessCount is non-zero; it is then
		// set to the opposite of its value on entry.
		if (AccessStats.accessCount != 0)
		{
			StandaloneServerStarter.standaloneActive = !wasActive;
		}
	}
}
