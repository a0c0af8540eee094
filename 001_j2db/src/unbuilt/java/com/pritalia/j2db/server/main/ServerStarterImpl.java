/*
 * Sets up and starts the application server in stages that share one service registry. The
 * constructor registers settings, a license manager and a scheduled executor, then builds the
 * ApplicationServer. init initializes that server and registers a query processor. start publishes
 * the server as the singleton, can start it, fills in default repository, user manager and
 * resource services where none were set, and registers five monitoring MXBeans under a free name
 * suffix. The startup flags and service setters must be called before init or start to take
 * effect, and shutdown removes the MBeans and releases most of the registrations.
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
import com.pritalia.j2db.plugins.IPluginManagerInternal;
import com.pritalia.j2db.server.persistence.PersistEditor;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.starter.ILicenseManager;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaScheduledExecutor;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ScheduledExecutorService;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Server starter that sets up the application server and its default services.
 */
public final class ServerStarterImpl implements IServerStarter
{
	// state indicators
	private byte state = 0;
	/**
	 * Stages only move forward: 0 until init, STATE_INITING after init, STATE_STARTING after
	 * start. Each synchronized entry point returns at once when the state is already at or past
	 * its own stage, so init and start each run at most once.
	 */
	private final static byte STATE_INITING = 1;
	private final static byte STATE_STARTING = 2;

	private final ApplicationServer applicationServer;
	private final IServiceRegistry serviceRegistry;
	private boolean developerStartup = false;
	private boolean appServerStartup = false;
	private ClassLoader baseClassLoader;

	private String mBeanSuffix;

	/**
	 * Order matters here: settings, license manager and executor are already in the registry when
	 * ApplicationServer receives it.
	 */
	public ServerStarterImpl(Settings settings, IServiceRegistry serviceRegistry)
	{
		this.serviceRegistry = serviceRegistry;
		serviceRegistry.registerService(Settings.class, settings);
		// The license manager is always set up in developer mode, from the settings converted to
		// properties.
		ILicenseManager licenseManager = LicenseManagerFactory.initAsDeveloper(settings.getAsProperties());
		serviceRegistry.registerService(ILicenseManager.class, licenseManager);
		PritaliaScheduledExecutor executor = new PritaliaScheduledExecutor(strings[16]);
		serviceRegistry.registerService(ScheduledExecutorService.class, executor);
		applicationServer = new ApplicationServer(serviceRegistry, this);
	}

	@Override
	public IApplicationServerSingleton getApplicationServer()
	{
		return applicationServer;
	}

	@Override
	public void nativeStartup() throws Exception
	{
		applicationServer.nativeStartup();
	}

	@Override
	public synchronized void init() throws Exception
	{
		// A second call returns without work, and so does a call after start, since STATE_STARTING
		// is above STATE_INITING.
		if (state >= STATE_INITING) return;
		state = STATE_INITING;
		// Reads developerStartup as it stands now, so setDeveloperStartup must be called before
		// init; appServerStartup is read the same way below.
		applicationServer.initialize(developerStartup);
		Settings apSettings = applicationServer.getService(Settings.class);

		IServerManagerInternal queryProcessor = new com.pritalia.j2db.server.persistence.QueryProcessor(apSettings);
		queryProcessor.init(serviceRegistry, appServerStartup);
		// If an earlier step throws, state stays at STATE_INITING with no query processor
		// registered, and a retried init returns early.
		serviceRegistry.registerService(IServerManagerInternal.class, queryProcessor);
	}

	@Override
	public void setDeveloperStartup(boolean developerStartup)
	{
		this.developerStartup = developerStartup;
	}

	@Override
	public void setAppServerStartup(boolean appServerStartup)
	{
		this.appServerStartup = appServerStartup;
	}

	@Override
	public void setRepositoryFactory(IRepositoryFactory repositoryFactory)
	{
		// A null argument is ignored and keeps whatever was registered. A non-null factory set
		// before start stops registerDefaultServices from creating the default one; the same holds
		// for the user manager factory and resource locator setters.
		if (repositoryFactory != null) serviceRegistry.registerService(IRepositoryFactory.class, repositoryFactory);
	}

	@Override
	public void setDebugClientHandler(IDebugClientHandler debugClientHandler)
	{
		if (debugClientHandler != null) serviceRegistry.registerService(IDebugClientHandler.class, debugClientHandler);
	}

	@Override
	public void setWebClientSessionFactory(IWebClientSessionFactory clientSessionFactory)
	{
		if (clientSessionFactory != null) serviceRegistry.registerService(IWebClientSessionFactory.class, clientSessionFactory);
	}

	@Override
	public void setUserManagerFactory(IUserManagerFactory userManagerFactory)
	{
		if (userManagerFactory != null) serviceRegistry.registerService(IUserManagerFactory.class, userManagerFactory);
	}

	@Override
	public void setPluginManager(IPluginManagerInternal pluginManager)
	{
		if (pluginManager != null) serviceRegistry.registerService(IPluginManagerInternal.class, pluginManager);
	}

	@Override
	public void setBeanManager(IBeanManagerInternal beanManager)
	{
		if (beanManager != null) serviceRegistry.registerService(IBeanManagerInternal.class, beanManager);
	}

	@Override
	public void setLAFManager(ILAFManagerInternal lafManager)
	{
		if (lafManager != null) serviceRegistry.registerService(ILAFManagerInternal.class, lafManager);
	}

	@Override
	public void setResourceContext(ResourceLocator resourceContext)
	{
		if (resourceContext != null) serviceRegistry.registerService(ResourceLocator.class, resourceContext);
	}

	@Override
	public synchronized void start(boolean startServer) throws Exception
	{
		// The state array is read before the state check. When it is null the base name suffix is
		// tried first; otherwise the MBean search starts at the numbered suffixes.
		int[] stateArray = ApplicationServer.getStateArray();

		if (state >= STATE_STARTING) return;

		// State is set before any work, so if a later step throws, a repeated start call returns
		// early instead of retrying.
		state = STATE_STARTING;
		// setBaseClassloader must have been called before start, or null is handed on.
		applicationServer.setBaseClassloader(baseClassLoader);
		// Fails hard when the registry refuses the singleton, before the server is started or any
		// default service is registered.
		if (!ApplicationServerRegistry.setApplicationServerSingleton(applicationServer)) throw new RuntimeException(strings[0]);

		if (startServer) startApplicationServer();

		// Runs whether or not the server itself was started.
		registerDefaultServices();

		Settings settings = applicationServer.getService(Settings.class);

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try
		{
			// The base suffix comes from the settings, with a built-in default.
			String baseSuffix = settings.getProperty(strings[14], strings[2]);
			String suffix = baseSuffix;
			ObjectName clientMBeanName = new ObjectName(strings[9] + suffix);
			int attempt = 0;
			// the unnumbered suffix is only tried first when no state array is present
			boolean checkName = stateArray == null;
			// The loop alternates a check and a rename. With base suffix S and no state array it
			// tries S, then S1, S2 and so on until the client MBean name is free; with a state
			// array it begins at S1. Only the client name is checked, and the other four MBeans
			// take the same suffix.
			while (true)
			{
				if (checkName)
				{
					if (!mbs.isRegistered(clientMBeanName))
					{
						mbs.registerMBean(new AnnotatedStandardMXBean(new ClientsBean(), ClientsMXBean.class), clientMBeanName);

						ObjectName solutionsMBeanName = new ObjectName(strings[12] + suffix);
						mbs.registerMBean(new AnnotatedStandardMXBean(new SolutionsBean(), SolutionsMXBean.class), solutionsMBeanName);

						ObjectName locksMBeanName = new ObjectName(strings[13] + suffix);
						mbs.registerMBean(new AnnotatedStandardMXBean(new LocksBean(), LocksMXBean.class), locksMBeanName);

						ObjectName transactionsMBeanName = new ObjectName(strings[4] + suffix);
						mbs.registerMBean(new AnnotatedStandardMXBean(new TransactionsBean(), TransactionsMXBean.class), transactionsMBeanName);

						ObjectName serverMBeanName = new ObjectName(strings[8] + suffix);
						mbs.registerMBean(new AnnotatedStandardMXBean(new ServerBean(), ServerMXBean.class), serverMBeanName);
						// The suffix is remembered so that shutdown removes the same names.
						mBeanSuffix = suffix;
						return;
					}
					checkName = false;
				}
				else
				{
					// try the next numbered suffix
					suffix = String.valueOf(baseSuffix) + (++attempt);
					clientMBeanName = new ObjectName(strings[11] + suffix);
					checkName = true;
				}
			}
		}
		catch (Exception e)
		{
			// Registration failures are logged and swallowed, so start still returns normally and
			// mBeanSuffix keeps its earlier value.
			Debug.log(strings[7], e);
		}
	}

	/**
	 * Fills in default services only where the application server reports none, then initializes
	 * services and registers the server singleton last.
	 */
	public void registerDefaultServices() throws Exception
	{
		if (applicationServer.getService(IRepositoryFactory.class) == null)
		{
			// no repository implementation was registered, create one
			PersistEditor persistEditor = applicationServer.createRepository(Utils.getAsBoolean(System.getProperty(strings[10]))); //$NON-NLS-1$
			if (persistEditor == null)
			{
				// Early return: without an editor, no default user manager or resource locator is
				// registered, initializeServices is skipped and the singleton is not registered.
				return;
			}
			serviceRegistry.registerService(IRepositoryFactory.class, new RemoteRepositoryFactory(this, persistEditor));
		}

		if (applicationServer.getService(IUserManagerFactory.class) == null)
		{
			DefaultUserManagerFactory userManagerFactory = new DefaultUserManagerFactory(this);
			serviceRegistry.registerService(IUserManagerFactory.class, userManagerFactory);
		}

		if (applicationServer.getService(ResourceLocator.class) == null)
		{
			FileResourceLocator templatesLocator = new FileResourceLocator();
			serviceRegistry.registerService(ResourceLocator.class, templatesLocator);
		}

		// Runs after the defaults are in place, so it sees a repository factory, user manager
		// factory and resource locator in every case that reaches it.
		applicationServer.initializeServices(developerStartup, appServerStartup);
		serviceRegistry.registerService(IApplicationServerSingleton.class, getApplicationServer());
	}

	private void startApplicationServer() throws Exception
	{
		applicationServer.startServer();
	}

	@Override
	public void startWebServer() throws Exception
	{
		applicationServer.startWebServer();
	}

	@Override
	public void setBaseClassloader(ClassLoader baseClassloader)
	{
		this.baseClassLoader = baseClassloader;
	}

	/**
	 * Removes what start set up. All five MBeans are removed in one try block, so the first
	 * failure skips the rest and is only logged; the registry entries below are released either
	 * way.
	 */
	public void shutdown()
	{
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try
		{
			mbs.unregisterMBean(new ObjectName(strings[11] + mBeanSuffix));
			mbs.unregisterMBean(new ObjectName(strings[6] + mBeanSuffix));
			mbs.unregisterMBean(new ObjectName(strings[5] + mBeanSuffix));
			mbs.unregisterMBean(new ObjectName(strings[1] + mBeanSuffix));
			mbs.unregisterMBean(new ObjectName(strings[15] + mBeanSuffix));
		}
		catch (Exception e)
		{
			Debug.log(strings[3], e);
		}

		// Releases the entries put in place by start, registerDefaultServices and the
		// constructor's settings; the license manager, executor and query processor are not
		// released here.
		serviceRegistry.ungetService(IRepositoryFactory.class);
		serviceRegistry.ungetService(IUserManagerFactory.class);
		serviceRegistry.ungetService(ResourceLocator.class);
		serviceRegistry.ungetService(IApplicationServerSingleton.class);
		serviceRegistry.ungetService(Settings.class);
		// Cleared so this starter keeps no reference to the loader.
		baseClassLoader = null;
	}

	/**
	 * Text table holding the executor name, property keys, MBean name prefixes and log and error
	 * messages; it is filled once by the static block below.
	 */
	private static final String strings[];
	static
	{
		// Reads the source text in chunks, each preceded by a character giving its length. Every
		// character is XORed with the key combined with a mask chosen by position modulo 7, and
		// the result is interned and stored at the next index. When the first source runs out, a
		// second source is read the same way with another key, and finishing it publishes the
		// table.
		String[] decoded = new String[17];
		int count = 0;
		String source = "";
		int sourceLength = ""
			.length();
		char chunkLength = '#';
		int offset = -1;
		outer : while (true)
		{
			int key = 7;
			offset++;
			String chunk = source.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true)
			{
				int currentMode = mode;
				char[] chars = chunk.toCharArray();
				int length = chars.length;
				int position = 0;
				int limit = length;
				char[] buffer = chars;
				int currentKey = key;
				boolean checkEnd = length > 1;
				while (true)
				{
					if (checkEnd)
					{
						if (limit <= position)
						{
							String value = new String(buffer).intern();
							switch (currentMode)
							{
								case 0 :
									decoded[count++] = value;
									if ((offset += chunkLength) < sourceLength)
									{
										chunkLength = source.charAt(offset);
										break;
									}
									strings = decoded;
									break outer;
								default :
									decoded[count++] = value;
									if ((offset += chunkLength) < sourceLength)
									{
										chunkLength = source.charAt(offset);
										continue outer;
									}
									source = "";
									sourceLength = ""
										.length();
									chunkLength = '&';
									offset = -1;
									break;
							}
							key = 113;
							offset++;
							chunk = source.substring(offset, offset + chunkLength);
							mode = 0;
							break;
						}
						checkEnd = false;
						continue;
					}
					int stepKey = currentKey;
					char[] target = buffer;
					int index = position;
					while (true)
					{
						char current = target[index];
						int mask;
						// The mask repeats with period 7 over character positions, so the same key
						// gives different results at different positions.
						switch (position % 7)
						{
							case 0 :
								mask = 10;
								break;
							case 1 :
								mask = 45;
								break;
							case 2 :
								mask = 40;
								break;
							case 3 :
								mask = 32;
								break;
							case 4 :
								mask = 86;
								break;
							case 5 :
								mask = 80;
								break;
							default :
								mask = 44;
								break;
						}
						target[index] = (char)(current ^ (stepKey ^ mask));
						position++;
						if (currentKey != 0)
						{
							checkEnd = true;
							break;
						}
						stepKey = currentKey;
						target = buffer;
						index = currentKey;
					}
				}
			}
		}
	}
}
