/*
 * Builds an application server and fills a shared service registry with what it needs, then starts
 * it. The constructor registers Settings, a license manager and a scheduler before creating the
 * ApplicationServer. The setters register injected services only when non-null. init() sets up
 * logging and the server manager. start() claims the process-wide server singleton and calls
 * registerServices(), which adds default repository, user manager and resource context services
 * only where none were injected, then starts the server's services. releaseServices() removes
 * those same four registrations.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.plugins.IPluginManagerInternal;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.starter.ILicenseManager;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.ServerServices;
import com.pritalia.j2db.util.PritaliaScheduledExecutor;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.BasicConfigurator;

/**
 * Server starter that registers the default services and starts the application server.
 */
public final class ApplicationServerStarter implements IServerStarter
{
	/**
	 * Startup progress: 0 is new, 1 is after init(), 2 is after start(). Both methods return at
	 * once when the state is already high enough. Calling start() before init() leaves the state
	 * at 2, so a later init() does nothing.
	 */
	private byte initState = 0;

	private final ApplicationServer applicationServer;
	private final IServiceRegistry serviceRegistry;

	/**
	 * Read only in registerServices(), where both flags go to startServices, so they must be set
	 * before start() to have any effect.
	 */
	private boolean developerStartup;
	private boolean appServerStartup = false;
	/**
	 * Handed to the application server in start() and cleared in releaseServices();
	 * setBaseClassloader must run before start() for the server to get it.
	 */
	private ClassLoader baseClassLoader;

	/**
	 * The registry is stored first because every later registration goes through it. The
	 * application server is built last, after Settings, the license manager and the scheduler are
	 * already in the registry.
	 */
	public ApplicationServerStarter(Settings settings, IServiceRegistry serviceRegistry)
	{
		this.serviceRegistry = serviceRegistry;

		// Sets up the log4j basic configuration before any service is created.
		BasicConfigurator.configure();

		serviceRegistry.registerService(Settings.class, settings);
		ILicenseManager licenseManager = ServerLicenseManager.initAsDeveloper(settings.getAsProperties());
		serviceRegistry.registerService(ILicenseManager.class, licenseManager);
		PritaliaScheduledExecutor scheduler = new PritaliaScheduledExecutor();
		serviceRegistry.registerService(ScheduledExecutorService.class, scheduler);
		applicationServer = new ApplicationServer(serviceRegistry, this);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#nativeStartup()
	 */
	@Override
	public void nativeStartup() throws Exception
	{
		applicationServer.startExternalProcess();
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#init()
	 */
	@Override
	public synchronized void init() throws Exception
	{
		// Synchronized and guarded by initState, so repeated or concurrent calls run the body at
		// most once.
		if (initState >= 1) return;
		initState = 1;

		// ensure logging is fine
		applicationServer.initLogging();
		// Reads back the Settings registered in the constructor.
		Settings settings = applicationServer.getService(Settings.class);
		IServerManagerInternal serverManager = new ServerServices(settings);
		// The server manager is initialised against the registry before it is itself registered
		// under IServerManagerInternal.
		serverManager.init(serviceRegistry);
		serviceRegistry.registerService(IServerManagerInternal.class, serverManager);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setDeveloperStartup(boolean)
	 */
	@Override
	public void setDeveloperStartup(boolean developerStartup)
	{
		this.developerStartup = developerStartup;
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setAppServerStartup(boolean)
	 */
	@Override
	public void setAppServerStartup(boolean appServerStartup)
	{
		this.appServerStartup = appServerStartup;
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setRepositoryFactory(com.pritalia.j2db.persistence.IRepositoryFactory)
	 */
	@Override
	public void setRepositoryFactory(IRepositoryFactory repositoryFactory)
	{
		// A null argument registers nothing here or in the setters below. For the repository
		// factory, user manager factory and resource context, registerServices() later adds a
		// default when nothing is registered.
		if (repositoryFactory != null) serviceRegistry.registerService(IRepositoryFactory.class, repositoryFactory);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setDebugClientHandler(com.pritalia.j2db.IDebugClientHandler)
	 */
	@Override
	public void setDebugClientHandler(IDebugClientHandler debugClientHandler)
	{
		if (debugClientHandler != null) serviceRegistry.registerService(IDebugClientHandler.class, debugClientHandler);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setWebClientSessionFactory(com.pritalia.j2db.server.shared.IWebClientSessionFactory)
	 */
	@Override
	public void setWebClientSessionFactory(IWebClientSessionFactory webClientSessionFactory)
	{
		if (webClientSessionFactory != null) serviceRegistry.registerService(IWebClientSessionFactory.class, webClientSessionFactory);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setUserManagerFactory(com.pritalia.j2db.server.shared.IUserManagerFactory)
	 */
	@Override
	public void setUserManagerFactory(IUserManagerFactory factory)
	{
		if (factory != null) serviceRegistry.registerService(IUserManagerFactory.class, factory);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setPluginManager(com.pritalia.j2db.plugins.IPluginManagerInternal)
	 */
	@Override
	public void setPluginManager(IPluginManagerInternal pluginManager)
	{
		if (pluginManager != null) serviceRegistry.registerService(IPluginManagerInternal.class, pluginManager);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setBeanManager(com.pritalia.j2db.IBeanManagerInternal)
	 */
	@Override
	public void setBeanManager(IBeanManagerInternal beanManager)
	{
		if (beanManager != null) serviceRegistry.registerService(IBeanManagerInternal.class, beanManager);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setLAFManager(com.pritalia.j2db.ILAFManagerInternal)
	 */
	@Override
	public void setLAFManager(ILAFManagerInternal lafManager)
	{
		if (lafManager != null) serviceRegistry.registerService(ILAFManagerInternal.class, lafManager);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setResourceContext(com.pritalia.j2db.server.main.ResourceContext)
	 */
	@Override
	public void setResourceContext(ResourceContext resourceContext)
	{
		if (resourceContext != null) serviceRegistry.registerService(ResourceContext.class, resourceContext);
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#start()
	 */
	@Override
	public synchronized void start() throws Exception
	{
		// Only the first start() runs the body; the state is set to 2 before the checks below, so
		// a call that returns early or throws is not retried.
		if (initState >= 2) return;
		initState = 2;

		// When this reports that a server has already started, the method returns without claiming
		// the singleton or registering any services.
		if (ApplicationServerRegistry.waitForApplicationServerStarted()) return;

		// Claiming the singleton fails when another server already holds it; the failure is raised
		// as a RuntimeException.
		if (!ApplicationServerRegistry.setApplicationServerSingleton(applicationServer))
		{
			throw new RuntimeException(messages[0]);
		}

		// Set before registerServices(), so the class loader is already in place when
		// startServices runs.
		applicationServer.setBaseClassloader(baseClassLoader);

		registerServices();
	}

	/**
	 * Fills the gaps in three steps: repository factory, user manager factory, then resource
	 * context. After that it starts the services and registers the application server last, so
	 * IApplicationServerSingleton only appears in the registry once startServices has returned.
	 */
	public void registerServices() throws Exception
	{
		// ensure service registry has needed default service implementations if they were not injected.
		if (applicationServer.getService(IRepositoryFactory.class) == null)
		{
			// The boolean comes from a system property read through Utils.getAsBoolean and is
			// passed to connectRepository.
			CompactingRepository repository = applicationServer.connectRepository(Utils.getAsBoolean(System.getProperty(messages[1])));
			if (repository == null)
			{
				// With no repository, the method stops here. No user manager or resource context
				// default is added, services are not started, and the singleton is not registered.
				return;
			}
			serviceRegistry.registerService(IRepositoryFactory.class, new RepositoryFactoryWrapper(this, repository));
		}

		if (applicationServer.getService(IUserManagerFactory.class) == null)
		{
			UserManagerFactoryImpl factory = new UserManagerFactoryImpl(this);
			serviceRegistry.registerService(IUserManagerFactory.class, factory);
		}

		if (applicationServer.getService(ResourceContext.class) == null)
		{
			ResourceContextImpl resourceContextImpl = new ResourceContextImpl();
			serviceRegistry.registerService(ResourceContext.class, resourceContextImpl);
		}

		// default services checks are done.
		applicationServer.startServices(developerStartup, appServerStartup);

		// register the applicationServer as a service.
		serviceRegistry.registerService(IApplicationServerSingleton.class, applicationServer);
	}

	@Override
	public void startRMIServer() throws Exception
	{
		applicationServer.initRmiRegistry();
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#startWebServer()
	 */
	@Override
	public void startWebServer() throws Exception
	{
		applicationServer.startWebServer();
	}

	/**
	 * @see com.pritalia.j2db.server.starter.IServerStarter#setBaseClassloader(java.lang.ClassLoader)
	 */
	@Override
	public void setBaseClassloader(ClassLoader classloader)
	{
		this.baseClassLoader = classloader;
	}

	/**
	 * Removes the four service types that registerServices() may add, whether they were defaults
	 * or injected. Settings, the license manager, the scheduler and the server manager stay
	 * registered.
	 */
	public void releaseServices()
	{
		serviceRegistry.ungetService(IRepositoryFactory.class);
		serviceRegistry.ungetService(IUserManagerFactory.class);
		serviceRegistry.ungetService(ResourceContext.class);
		serviceRegistry.ungetService(IApplicationServerSingleton.class);
		baseClassLoader = null;
	}


	/**
	 * Index 0 is the message of the exception thrown in start(), and index 1 is the system
	 * property name read in registerServices().
	 */
	private final static String[] messages;
	static
	{
		// the strings are stored xor-encoded
		String[] a = { "", "" };
		for (int b = 0; b < a.length; b++)
		{
			char[] e = a[b].toCharArray();
			int g = 0;
			do
			{
				// Each character is XORed with the key character at position g modulo 5, so the
				// key repeats every five characters.
				e[g] = (char)(e[g] ^ "\\_\u001d%9".charAt(g % 5));
				g++;
			}
			while (g < e.length);
			a[b] = new String(e).intern();
		}
		messages = a;
	}
}
