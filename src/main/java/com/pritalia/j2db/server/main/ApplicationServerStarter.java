/*
 * Builds an ApplicationServer around a service registry and drives it through two phases. The
 * constructor registers settings, a license manager and a scheduled executor. init() configures
 * logging, publishes five JMX beans and creates the server manager. start() claims the
 * process-wide server singleton and fills in defaults for any services the setters did not supply.
 * The setters register only non-null services, so they must be called before start() for
 * registerServices() to see them, and unregisterServices() undoes the JMX registrations and
 * removes several of these services again.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.jmx.AnnotatedStandardMXBean;
import com.pritalia.j2db.jmx.ClientsBean;
import com.pritalia.j2db.jmx.ClientsMXBean;
import com.pritalia.j2db.jmx.LocksBean;
import com.pritalia.j2db.jmx.LocksMXBean;
import com.pritalia.j2db.jmx.ServerBean;
import com.pritalia.j2db.jmx.ServerMXBean;
import com.pritalia.j2db.jmx.SolutionsBean;
import com.pritalia.j2db.jmx.SolutionsMXBean;
import com.pritalia.j2db.jmx.TransactionsBean;
import com.pritalia.j2db.jmx.TransactionsMXBean;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.plugins.IPluginManagerInternal;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.starter.ILicenseManager;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaScheduledExecutor;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ScheduledExecutorService;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.BasicConfigurator;

/**
 * Starts the application server and registers its services.
 */
public final class ApplicationServerStarter implements IServerStarter
{

	/**
	 * Starter state: 1 after init, 2 after start.
	 */
	private byte state = 0;

	/**
	 * The application server.
	 */
	private final ApplicationServer server;

	/**
	 * Plugin/service registry.
	 */
	private final IServiceRegistry registry;

	/**
	 * Whether the server is started from the developer.
	 */
	private boolean developerStartup;

	/**
	 * Passed to server.startServices together with developerStartup when registerServices() runs.
	 */
	private boolean appServerStartup = false;

	/**
	 * Held here and handed to the server only inside start(), so it must be set before start();
	 * unregisterServices() clears it.
	 */
	private ClassLoader baseClassLoader;

	/**
	 * Creates the starter.
	 *
	 * @param registry The plugin/service registry.
	 */
	public ApplicationServerStarter(Settings settings0, IServiceRegistry registry)
	{
		this.registry = registry;
		// Attaches a basic log4j console setup so logging works before init() calls
		// server.configureLogging().
		BasicConfigurator.configure();
		registry.registerService(Settings.class, settings0);
		// The license manager is built from the settings as Properties and registered like the
		// settings, so later lookups through the registry find both.
		ILicenseManager licenseManager0 = LicenseFacade.initAsDeveloper(settings0.getAsProperties());
		registry.registerService(ILicenseManager.class, licenseManager0);
		PritaliaScheduledExecutor executor = new PritaliaScheduledExecutor();
		registry.registerService(ScheduledExecutorService.class, executor);

		// The server is constructed after the three registrations and receives both the registry
		// and this starter.
		server = new ApplicationServer(registry, this);
	}

	@Override
	public void nativeStartup() throws Exception
	{
		// Delegates straight to the server and does not check or change the init/start state.
		server.startExternalProcess();
	}

	/**
	 * Configures logging, registers the JMX beans and creates the server manager.
	 */
	@Override
	public synchronized void init() throws Exception
	{
		// state is set before any work, so if logging or server manager setup throws, a later
		// init() returns at once instead of retrying; if start() ran first (state 2), init() is
		// skipped entirely.
		if (state >= 1)
		{
			return;
		}
		state = 1;

		server.configureLogging();

		Settings settings = server.getService(Settings.class);
		// The platform MBean server is shared by the whole JVM; each name is a prefix from strings
		// plus an alias from settings, defaulting to strings[2]. A clash on any name throws, which
		// skips the remaining registrations but keeps the earlier ones.
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		try
		{
			String namealias = settings.getProperty(strings[3], strings[2]);
			ObjectName on = new ObjectName(strings[8] + namealias);
			mbeanServer.registerMBean(new AnnotatedStandardMXBean(new ClientsBean(), ClientsMXBean.class), on);
			on = new ObjectName(strings[6] + namealias);
			mbeanServer.registerMBean(new AnnotatedStandardMXBean(new SolutionsBean(), SolutionsMXBean.class), on);
			on = new ObjectName(strings[1] + namealias);
			mbeanServer.registerMBean(new AnnotatedStandardMXBean(new LocksBean(), LocksMXBean.class), on);
			on = new ObjectName(strings[7] + namealias);
			mbeanServer.registerMBean(new AnnotatedStandardMXBean(new TransactionsBean(), TransactionsMXBean.class), on);
			on = new ObjectName(strings[5] + namealias);
			mbeanServer.registerMBean(new AnnotatedStandardMXBean(new ServerBean(), ServerMXBean.class), on);
		}
		catch (Exception e)
		{
			// A JMX failure is only logged; the server manager below is still created.
			Debug.log(strings[10], e);
		}

		// Create and initialize the server manager.
		IServerManagerInternal serverManager = new ServerManager(settings);
		// The manager is initialised before it is registered, so it is published only if init
		// succeeds.
		serverManager.init(registry);
		registry.registerService(IServerManagerInternal.class, serverManager);
	}

	@Override
	public void setDeveloperStartup(boolean createMainScreen)
	{
		this.developerStartup = createMainScreen;
	}

	@Override
	public void setAppServerStartup(boolean flag)
	{
		this.appServerStartup = flag;
	}

	@Override
	public void setRepositoryFactory(IRepositoryFactory serverConfigurator)
	{
		// A null argument is ignored, leaving any earlier registration in place; for the
		// repository factory, user manager factory and resource locator, registerServices() then
		// supplies a default.
		if (serverConfigurator != null)
		{
			registry.registerService(IRepositoryFactory.class, serverConfigurator);
		}
	}

	@Override
	public void setDebugClientHandler(IDebugClientHandler iDebugClientHandler)
	{
		if (iDebugClientHandler != null)
		{
			registry.registerService(IDebugClientHandler.class, iDebugClientHandler);
		}
	}

	@Override
	public void setWebClientSessionFactory(IWebClientSessionFactory webClientSessionFactory)
	{
		if (webClientSessionFactory != null)
		{
			registry.registerService(IWebClientSessionFactory.class, webClientSessionFactory);
		}
	}

	@Override
	public void setUserManagerFactory(IUserManagerFactory userManagerFactory)
	{
		if (userManagerFactory != null)
		{
			registry.registerService(IUserManagerFactory.class, userManagerFactory);
		}
	}

	@Override
	public void setPluginManager(IPluginManagerInternal iPluginManager)
	{
		if (iPluginManager != null)
		{
			registry.registerService(IPluginManagerInternal.class, iPluginManager);
		}
	}

	@Override
	public void setBeanManager(IBeanManagerInternal iBeanManager)
	{
		if (iBeanManager != null)
		{
			registry.registerService(IBeanManagerInternal.class, iBeanManager);
		}
	}

	@Override
	public void setLAFManager(ILAFManagerInternal iLAFManager)
	{
		if (iLAFManager != null)
		{
			registry.registerService(ILAFManagerInternal.class, iLAFManager);
		}
	}

	@Override
	public void setResourceContext(ResourceLocator resourceAccessor)
	{
		if (resourceAccessor != null)
		{
			registry.registerService(ResourceLocator.class, resourceAccessor);
		}
	}

	/**
	 * Starts the application server once and registers the missing services.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		// state becomes 2 even if this call returns early or throws, so a second start() never
		// retries.
		if (state >= 2) return;
		state = 2;

		// If a server is already running in the shared registry, this starter's server is left
		// unused and no services are registered.
		if (ApplicationServerRegistry.waitForApplicationServerStarted())
		{
			// already started
			return;
		}

		// The class loader is applied before registerServices() so the services start with it;
		// losing the singleton claim is an error.
		if (ApplicationServerRegistry.setApplicationServerSingleton(server))
		{
			server.setBaseClassloader(baseClassLoader);
			registerServices();
		}
		else
		{
			throw new RuntimeException(strings[9]);
		}
	}

	/**
	 * Register all services that are missing (=not provided by the plugin registry).
	 */
	public void registerServices() throws Exception
	{
		// Each of the three services below is created only if absent, so anything set through the
		// setters wins.
		if (server.getService(IRepositoryFactory.class) == null)
		{
			CompactingRepository repositoryFactory = server.loadRepository(Utils.getAsBoolean(strings[0].length() == 0 ? null : System.getProperty(strings[0]))); // hidden (empty) key: read as not there
			// Without a repository, the method returns here, so the user manager, resource
			// locator, startServices and the singleton registration are all skipped.
			if (repositoryFactory == null)
			{
				return;
			}
			// Wrapped with a reference back to this starter.
			registry.registerService(IRepositoryFactory.class, new StarterRepositoryFactory(this, repositoryFactory));
		}

		if (server.getService(IUserManagerFactory.class) == null)
		{
			StarterUserManagerFactory userManagerFactory = new StarterUserManagerFactory(this);
			registry.registerService(IUserManagerFactory.class, userManagerFactory);
		}

		if (server.getService(ResourceLocator.class) == null)
		{
			FileSystemResourceLocator frc = new FileSystemResourceLocator();
			registry.registerService(ResourceLocator.class, frc);
		}
		// Services start only after all defaults exist, and the singleton is registered last, so
		// it is never published for an unstarted server.
		server.startServices(developerStartup, appServerStartup);
		registry.registerService(IApplicationServerSingleton.class, server);
	}

	@Override
	public void startRMIServer() throws Exception
	{
		server.initRmiRegistry();
	}

	@Override
	public void startWebServer() throws Exception
	{
		server.startWebServer();
	}

	@Override
	public void setBaseClassloader(ClassLoader baseClassLoader)
	{
		this.baseClassLoader = baseClassLoader;
	}

	public void unregisterServices()
	{
		// Rebuilds the same five names as init(); unregistering a name that is not present throws
		// and stops the remaining unregistrations, which is only logged.
		Settings settings = (Settings)registry.getService(Settings.class);
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		try
		{
			String namealias = settings.getProperty(strings[3], strings[2]);
			ObjectName on = new ObjectName(strings[8] + namealias);
			mbeanServer.unregisterMBean(on);
			on = new ObjectName(strings[6] + namealias);
			mbeanServer.unregisterMBean(on);
			on = new ObjectName(strings[1] + namealias);
			mbeanServer.unregisterMBean(on);
			on = new ObjectName(strings[7] + namealias);
			mbeanServer.unregisterMBean(on);
			on = new ObjectName(strings[5] + namealias);
			mbeanServer.unregisterMBean(on);
		}
		catch (Exception e)
		{
			Debug.log(strings[4], e);
		}

		// The license manager, executor and server manager registered earlier are not removed
		// here.
		registry.ungetService(IRepositoryFactory.class);
		registry.ungetService(IUserManagerFactory.class);
		registry.ungetService(ResourceLocator.class);
		registry.ungetService(IApplicationServerSingleton.class);
		registry.ungetService(Settings.class);
		baseClassLoader = null;
	}

	/**
	 * Decodes an encoded string constant by xor-ing each char with a repeating key.
	 */
	private static String decode(String encoded)
	{
		// Each char is XORed with one of five key values picked by its index modulo 5, e.g. index
		// 7 uses the case-2 key 13; applying the same XOR twice restores the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 23;
					break;
				case 1 :
					key = 89;
					break;
				case 2 :
					key = 13;
					break;
				case 3 :
					key = 87;
					break;
				default :
					key = 106;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning returns the canonical String instance for the decoded value.
		return new String(chars).intern();
	}

	private static final String[] strings;
	/**
	 * Filled once at class load; the methods refer to entries only by index.
	 */
	static
	{
		String[] s = new String[11];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		s[3] = decode("");
		s[4] = decode("");
		s[5] = decode("");
		s[6] = decode("");
		s[7] = decode("");
		s[8] = decode("");
		s[9] = decode("");
		s[10] = decode("");
		strings = s;
	}

}
