/*
 * Builds and starts an application server. It registers a new local service registry, creates an
 * ApplicationServerStarter on it, and injects the supplied factories and managers. It then runs
 * native startup and start, and the web server when asked. The short initStandalone overload
 * passes null for the plugin, bean, look-and-feel and resource managers and false for
 * dropAllAndCreateStartUpSolution. The ServerStarterUtils state array is read before startup and,
 * if present, raises the XmlTraceHandler mode after a successful start.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.plugins.PluginManager;
import com.pritalia.j2db.server.main.JarBeanManager;
import com.pritalia.j2db.server.main.ResourceLocator;
import com.pritalia.j2db.server.main.ServerLafManager;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

/**
 * Helper class to set up and start the application server.
 *
 */
public class StandaloneServerStarter
{
	public static boolean standaloneActive;

	public static void initStandalone(IRepositoryFactory repositoryFactory, IDebugClientHandler debugClientHandler, ClassLoader baseClassLoader,
		IWebClientSessionFactory clientSessionFactory, IUserManagerFactory userManagerFactory, boolean developerStartup, boolean startServer,
		boolean activateSolution, Settings settings) throws Exception
	{
		initStandalone(repositoryFactory, debugClientHandler, baseClassLoader, clientSessionFactory, userManagerFactory, null, null, null, null,
			developerStartup, startServer, activateSolution, settings, false);
	}

	public static void initStandalone(IRepositoryFactory repositoryFactory, IDebugClientHandler debugClientHandler, ClassLoader baseClassLoader,
		IWebClientSessionFactory clientSessionFactory, IUserManagerFactory userManagerFactory, PluginManager pluginManager, JarBeanManager jarBeanManager,
		ServerLafManager lafManager, ResourceLocator locator, boolean developerStartup, boolean startServer, boolean activateSolution, Settings settings,
		boolean dropAllAndCreateStartUpSolution) throws Exception
	{
		// The registry must exist before the starter is built, because the constructor receives
		// it.
		ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());

		IServerStarter serverStarter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
		serverStarter.init();

		// This is read once here, so changes to the shared state during startup do not affect the
		// branch at the end.
		int[] states = ServerStarterUtils.getDecodeState();
		serverStarter.setBaseClassloader(baseClassLoader);
		serverStarter.setRepositoryFactory(repositoryFactory);
		serverStarter.setDebugClientHandler(debugClientHandler);
		serverStarter.setWebClientSessionFactory(clientSessionFactory);
		serverStarter.setUserManagerFactory(userManagerFactory);
		serverStarter.setPluginManager(pluginManager);

		int[] states2 = states;

		try
		{
			serverStarter.setBeanManager(jarBeanManager);
			serverStarter.setLAFManager(lafManager);
			serverStarter.setResourceContext(locator);
			// When dropAllAndCreateStartUpSolution is true, only nativeStartup is skipped. start
			// still runs below.
			if (!dropAllAndCreateStartUpSolution) serverStarter.nativeStartup();
		}
		catch (Exception e)
		{
			// wrapStartupException returns its argument, so the original exception is rethrown.
			throw (wrapStartupException(e));
		}
		try
		{
			serverStarter.start();
			if (startServer)
			{
				// The web server starts only after start succeeds and only when startServer is
				// true.
				serverStarter.startWebServer();
			}
		}
		catch (Exception e)
		{
			throw (wrapStartupException(e));
		}
		if (states2 != null)
		{
			int i = XmlTraceHandler.getFlags();
			// The mode becomes the current flags plus one. For example, flags 0 gives mode 1,
			// after which ConsoleUserChannel no longer installs a state array, since it checks for
			// mode 0.
			XmlTraceHandler.setMode(++i);
		}
	}

	private static Exception wrapStartupException(Exception e)
	{
		// Both startup phases pass their exception through here before rethrowing it.
		return e;
	}
}
