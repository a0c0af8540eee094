/*
 * Starts, runs and tears down the application server process around one shared service registry,
 * from which Settings, the scheduled executor, the server manager and the plugin, bean and LAF
 * managers are fetched on demand. main loads the settings file, installs a LocalRegistry and
 * drives a ServerStarter through init, RMI start, start and web server start. The package-private
 * steps configureLogging, initRmi, initRepository, startServices and runStartupCommand are not
 * called from this class. initRmi has to run before startServices for anything to be exported:
 * bindRemoteObjects runs only when a registry exists, and exportRemote records each exported
 * object so shutdownServices can unexport it. Property keys and messages come from a static
 * strings table that the static initializer fills.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.extension.DependencyMetadata;
import com.pritalia.extension.FileBasedExtensionProvider;
import com.pritalia.extension.VersionStringUtils;
import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.MessagesResourceBundle;
import com.pritalia.j2db.component.ComponentFactory;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractPersistFactory;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.IXMLExportI18NHelper;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.MethodTemplate;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.plugins.IPluginManagerInternal;
import com.pritalia.j2db.plugins.IServerAccess;
import com.pritalia.j2db.plugins.PluginManager;
import com.pritalia.j2db.protocol.media.Handler;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.scripting.annotations.AnnotationManagerReflection;
import com.pritalia.j2db.server.cluster.StatusMonitor;
import com.pritalia.j2db.server.columninfo.ApplicationServerRepository;
import com.pritalia.j2db.server.columninfo.DatabaseServer;
import com.pritalia.j2db.server.dataprocessing.ClientHost;
import com.pritalia.j2db.server.dataprocessing.ClientInfoHost;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.dataprocessing.ClusterContext;
import com.pritalia.j2db.server.headlessclient.dataui.TemplateGenerator;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IDebugApplicationServer;
import com.pritalia.j2db.server.shared.IPerfomanceRegistry;
import com.pritalia.j2db.server.shared.IServerStatus;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IUserManagerInternal;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.server.starter.StarterService;
import com.pritalia.j2db.server.util.Log4JHTMLTableLayout;
import com.pritalia.j2db.server.util.SlidingWindowAppender;
import com.pritalia.j2db.server.util.UnexportableRemote;
import com.pritalia.j2db.server.xmlimport.DebugFlags;
import com.pritalia.j2db.server.xmlimport.XmlExporter;
import com.pritalia.j2db.server.xml.XmlImportFactory;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Internalize;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.SecuritySupport;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Text;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.rmi.IRMIServerSocketFactoryFactory;
import com.pritalia.j2db.util.xmlxport.IXMLExportUserChannel;
import com.pritalia.j2db.util.xmlxport.IXMLExporter;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectInfo;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.Security;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.swing.UIManager;

import org.apache.log4j.PropertyConfigurator;

/**
 * The application server. Manages main ServerRepository/ClientHost etc.
 */
@SuppressWarnings("nls")
public final class ApplicationServer implements IApplicationServerSingleton
{
	/**
	 * Process exit codes handed to System.exit; main, initRepository, startServices and
	 * shutDown(int) use EXIT_STOP and EXIT_ERROR.
	 */
	public static final int EXIT_STOP = 0;
	public static final int EXIT_ERROR = 1;
	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	public static final int EXIT_RESTART = 99;

	/**
	 * Appender name spliced into the log4j property keys that initLoggingSystem reads and writes;
	 * it is assigned once in the static initializer.
	 */
	public static String CONFIG_SERVLET_APPENDER_NAME;

	/**
	 * Directory text placed into the default log file path that initLoggingSystem builds when the
	 * configuration has no log4j keys.
	 */
	public static String LogDir;

	/**
	 * Several methods read this into a local at their start. When it is true, the branches guarded
	 * by !debug no longer return early, so execution continues past a logged problem. For example,
	 * getWebServerPort still asks the web server for its port when the server xml file is missing.
	 */
	public static boolean debugFlag;


	/**
	 * Created only by initRmi. When it is non-null, startServices calls bindRemoteObjects and
	 * exportRemote exports objects. shutdownServices unexports it and sets it back to null.
	 */
	private Registry rmiRegistry;

	/**
	 * Port used both for the registry and for every exported object. initRmi may raise it past the
	 * configured value after failed attempts, and then writes the final value back to the
	 * settings.
	 */
	private int rmiPort = 1099;

	/**
	 * Created in startServices. The same instance is passed to the user manager factory and to
	 * both ServerRepositories, and its shared context feeds the client host.
	 */
	private ClusterContext dataServer;

	private IPerfomanceRegistry performanceRegistry;

	private ClientHost clientHost;

	/**
	 * Created lazily by getBatchManager on first use. startServices starts all its batches only on
	 * server startup.
	 */
	private BatchManager batchManager;

	/**
	 * Assigned only on server startup; getClusterStatusMonitor returns null otherwise.
	 */
	private StatusMonitor statusMonitor;

	/**
	 * One status object per server instance, built with a back reference to this server.
	 */
	private final IServerStatus serverStatus = new ServerStatusImpl(this, null);

	/**
	 * The repository which is accessed from the server itself
	 */
	private com.pritalia.j2db.server.main.ServerRepositories serverRepositories;

	/**
	 * The repository to expose to remote clients.
	 */
	private com.pritalia.j2db.server.main.ServerRepositories clientRepositories;

	/**
	 * Taken from the repository factory in startServices and returned unchanged by
	 * getDeveloperRepository.
	 */
	private IDeveloperRepository developerRepository;

	/**
	 * Set only by initRepository when team development passes its settings check. isTeamStartup
	 * tests it for null. startServices passes it raw to the server-side repositories and wrapped
	 * to the client-side ones.
	 */
	private ITeamRepository teamRepository = null;

	/**
	 * Supplied through setBaseClassloader. startServices uses it when it has to create the plugin
	 * manager, and getLafManager uses it to create the LAF manager, so it should be set before
	 * either runs.
	 */
	private ClassLoader baseClassLoader;

	private IUserManager userManager;

	private IRMIServerSocketFactoryFactory rmiSocketFactoryFactory;

	private boolean developerStartup = false;

	/**
	 * Captured when the instance is constructed and returned by getStartTime.
	 */
	private final long startTime = System.currentTimeMillis();

	private boolean serverStartup;

	private final com.pritalia.j2db.server.main.ServerStarter serverStarter;

	/**
	 * Fixed id under which this server itself calls the user manager, for password, group and
	 * administrator checks.
	 */
	private final String clientId = ClusterContext.LOCALSERVER_CLIENT_ID;

	/**
	 * Set by warnIncompatibleExtensions once any installed extension reports an incompatible
	 * version; it is never reset.
	 */
	private boolean incompatibleExtensions = false;

	private final IServiceRegistry serviceRegistry;
	/**
	 * Holds every object exportRemote actually exported. shutdownServices walks it to unexport
	 * each one before it unexports the registry itself.
	 */
	private final Set<Remote> exportedRemotes = Collections.synchronizedSet(new HashSet<Remote>());

	private IServerAccess serverAccess;

	/**
	 * Created on the first registerWebService call, so getWebServices returns null until a servlet
	 * has been registered.
	 */
	private Map<String, HttpServlet> webServices;

	ApplicationServer(IServiceRegistry serviceRegistry, ServerStarter serverStarter)
	{
		// Both values are stored before the checks below, because getService reads
		// serviceRegistry.
		this.serviceRegistry = serviceRegistry;
		this.serverStarter = serverStarter;

		// Settings and the ScheduledExecutorService have to be registered before construction;
		// nearly every later step reads them. If either is missing, construction fails with
		// IllegalStateException.
		if (getService(Settings.class) == null || getService(ScheduledExecutorService.class) == null)
		{
			throw new IllegalStateException(strings[120]);
		}
	}

	@Deprecated
	public static ApplicationServer getInstance()
	{
		return (ApplicationServer)ApplicationServerRegistry.get();
	}

	public static void main(String[] args) throws Throwable
	{
		try
		{

			// Developer mode is on only when exactly one argument is given and it matches
			// strings[123], ignoring case; any other argument list means normal startup.
			boolean developerStartup = args.length == 1 && args[0].equalsIgnoreCase(strings[123]);

			// The mode is published as a system property before the settings are loaded, so that
			// it is already set when the Settings singleton is obtained and loaded below.
			System.setProperty(strings[125], String.valueOf(developerStartup));

			Settings settings = Settings.getInstance();
			File file = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME);
			// Without the settings file in the server directory nothing can be configured, so the
			// process logs and exits with status 1.
			if (!file.exists())
			{
				Debug.error(strings[124]);
				System.exit(1);
			}
			settings.loadFromFile(file);
			// The registry is installed before the ServerStarter is built, so the starter and
			// everything it creates find the same registry and the web client session factory
			// registered just below.
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			IServiceRegistry serviceRegistry = ApplicationServerRegistry.getServiceRegistry();
			IWebClientSessionFactory webClientSessionFactory = new WebClientSessionFactory();
			serviceRegistry.registerService(IWebClientSessionFactory.class, webClientSessionFactory);
			IServerStarter serverStarter = new ServerStarter(settings, serviceRegistry);
			// The starter phases run in this fixed order: init, RMI server, services, then web
			// server.
			serverStarter.setAppServerStartup(true);
			serverStarter.init();
			serverStarter.startRMIServer();
			serverStarter.start();
			serverStarter.startWebServer();
		}
		catch (Throwable t)
		{
			// On any failure the global registry is cleared, the throwable is logged and the
			// process exits with EXIT_ERROR.
			ApplicationServerRegistry.clear();
			Debug.error(t);
			System.exit(ApplicationServer.EXIT_ERROR);
		}
	}

	public ServerStarter getServerStarter()
	{
		return serverStarter;
	}

	/**
	 * This will configure the logging system, and afterwards this {@link ApplicationServer} will be able to log with Debug class.
	 * 
	 * @throws Exception
	 */
	void configureLogging() throws Exception
	{
		// Logging is configured from the settings' property view. Debug.log is used only after
		// initLoggingSystem has run.
		Properties props = getService(Settings.class).getAsProperties();

		ApplicationServer.initLoggingSystem(props);

		Debug.log(strings[142] + getPritaliaApplicationServerDirectory());
		System.setProperty(strings[143], strings[70]);
	}

	/**
	 * Initializes the repository, creating it when needed.
	 */
	ApplicationServerRepository initRepository(boolean alwaysCreateDatabase) throws Exception
	{
		boolean debug = debugFlag;
		// get the local settings
		Settings settings = getService(Settings.class);

		// test the repository db, this might be created first
		DatabaseServer rs = (DatabaseServer)getService(IServerManagerInternal.class).getRepositoryServer();

		try
		{
			// A repository that loads normally is returned directly, and is also kept as
			// teamRepository when team development stays enabled.
			ApplicationServerRepository repository = rs.loadRepository();

			// Team development needs strings[9] to be true and strings[7] to equal strings[17],
			// with strings[17] as the default. If strings[9] is set but the second check fails, a
			// warning is logged and strings[9] is forced to false in the settings.
			boolean teamDev = Utils.getAsBoolean(settings.getProperty(strings[9], String.valueOf(false)));
			if (teamDev && !strings[17].equals(settings.getProperty(strings[7], strings[17])))
			{
				Debug.warn(strings[16]);
				settings.setProperty(strings[9], Boolean.FALSE.toString());
				teamDev = false;
			}

			// prepareTeamRepository runs before the field is set, so isTeamStartup reports true
			// only after preparation succeeded.
			if (teamDev)
			{
				repository.prepareTeamRepository();
				teamRepository = repository;
			}
			return repository;
		}
		catch (RepositoryException e)
		{
			// Error code 205 leads to creation only when alwaysCreateDatabase is true. After
			// creation the repository is reloaded only when system property strings[18] is true,
			// and that property is then set to strings[0]; otherwise the process exits with
			// EXIT_STOP.
			if (e.getErrorCode() == 205)
			{
				if (alwaysCreateDatabase)
				{
					try
					{
						Debug.log(strings[14]);
						System.out.println(strings[14]);
						rs.createRepository();
						Debug.log(strings[10]);
						System.out.println(strings[10]);
					}
					catch (Exception ex)
					{
						System.err.println(strings[19] + ex);
						Debug.error(strings[5], ex);
						System.exit(ApplicationServer.EXIT_ERROR);
					}
					if (Utils.getAsBoolean(System.getProperty(strings[18])))
					{
						System.setProperty(strings[18], strings[0]);
						return rs.loadRepository();
					}

					System.exit(ApplicationServer.EXIT_STOP);
					if (!debug)
					{
						return null;
					}
				}
				// Under error code 205, when the creation branch is skipped, null is returned if
				// strings[18] is true; otherwise a message is printed and the process exits with
				// EXIT_ERROR.
				if (Utils.getAsBoolean(System.getProperty(strings[18])))
				{
					return null;
				}
				else
				{
					System.err.println(strings[4]);
					Debug.error(strings[4]);
					System.exit(ApplicationServer.EXIT_ERROR);
					if (!debug)
					{
						return null;
					}
				}
			}
			// Error code 204 always triggers creation followed by a reload. A creation failure
			// prints and logs the exception, then exits with EXIT_ERROR.
			if (e.getErrorCode() == 204)
			{
				try
				{
					Debug.log(strings[8]);
					System.out.println(strings[8]);
					rs.createRepository();
					Debug.log(strings[15]);
					System.out.println(strings[15]);
					return rs.loadRepository();
				}
				catch (Exception ex)
				{
					System.err.println(strings[12] + ex);
					Debug.error(strings[13], ex);
					System.exit(ApplicationServer.EXIT_ERROR);
					if (!debug)
					{
						return null;
					}
				}
			}

			// Any other error code, and any case that falls through the branches above, is logged
			// and ends the process with EXIT_ERROR.
			Debug.error(strings[6], e);
			Debug.error(strings[11]);
			System.exit(ApplicationServer.EXIT_ERROR);
			return null;
		}
	}

	/**
	 * Start the core application services: user manager, database manager, cluster context, client host.
	 * 
	 * @throws Exception
	 */
	void startServices(boolean developer, boolean server) throws Exception
	{
		boolean debug = debugFlag;
		// The static starting flag is raised here and cleared in the finally block under the
		// ApplicationServer.class monitor with notifyAll. Threads waiting on that monitor are
		// therefore woken even when startup throws.
		starting = true;
		try
		{
			developerStartup = developer;
			serverStartup = server;

			// load the local settings
			Settings settings = getService(Settings.class);

			// Server license setup and the status updater task on the executor happen only for a
			// server startup, not for developer or other embedded starts.
			if (serverStartup)
			{
				LicenseManager.initAsServer(settings.getAsProperties());
			}
			ScheduledExecutorService executor = getService(ScheduledExecutorService.class);
			IServerManagerInternal serverManager = getService(IServerManagerInternal.class);
			if (serverStartup)
			{
				executor.execute(new ServerStatusUpdater(serverManager));
			}

			IRepositoryFactory repositoryFactory = getService(IRepositoryFactory.class);
			// Both repositories come from the registered factory, each given the server manager
			// and the settings as properties.
			IRemoteRepository remoteRepository = repositoryFactory.getRemoteRepository(serverManager, settings.getAsProperties());
			developerRepository = repositoryFactory.getDeveloperRepository(serverManager, settings.getAsProperties());

			boolean teamDev = false;
			// Developer startup always passes teamDev false to the cluster context. Other startups
			// read strings[62], which defaults to true.
			if (!developer)
			{
				teamDev = Utils.getAsBoolean(settings.getProperty(strings[62], String.valueOf(true)));
			}

			// create the cluster context
			dataServer = new ClusterContext(serverManager, executor, settings.getAsProperties(), teamDev);

			// The maintenance mode is restored before the client host is created, so clients see
			// the restored mode from the start.
			restoreMaintenanceMode(settings, dataServer);

			// create the client host
			clientHost = new ClientHost(dataServer.getSharedContext());
			// The client host's web settings take the port resolved by getWebServerPort, which can
			// be -1 when the server xml file is missing.
			clientHost.getWebServerSettings().setPort(getWebServerPort());

			// create a user manager
			userManager = getService(IUserManagerFactory.class).createUserManager(dataServer);

			if (serverStartup)
			{
				statusMonitor = StatusMonitor.getStatusMonitor(clientHost, settings.getProperty(strings[58]));
				// Cluster license check: when more cluster nodes report status than the license
				// allows, the server shuts down. With 3 statuses and a license count of 2, 3 > 2,
				// so shutDown(EXIT_ERROR) registers the hook and exits.
				if (isRunningInCluster())
				{
					int cnt = statusMonitor.getStatusCount();

					int clusterLicenseCount = LicenseManager.getClusterLicenseCount();
					if (cnt > clusterLicenseCount)
					{
						String message = strings[57] + clusterLicenseCount + strings[61];
						Debug.error(message);
						System.out.println(message);
						shutDown(ApplicationServer.EXIT_ERROR);
					}
				}
			}

			// An already registered plugin manager is reused. Otherwise one is created from the
			// base class loader and registered, so that getPluginManager and getBeanManager can
			// find it.
			IPluginManagerInternal pluginManager = getService(IPluginManagerInternal.class);
			if (pluginManager == null)
			{
				pluginManager = new PluginManagerImpl(getBaseClassLoader());
				serviceRegistry.registerService(IPluginManagerInternal.class, pluginManager);
			}

			// A new registry instance is created on each call and given only to the server-side
			// repositories.
			performanceRegistry = new PerformanceRegistry();

			// create the local repository
			ServerRepositories sharedMemRepository = new ServerRepositories(remoteRepository, teamRepository, dataServer, clientHost, userManager,
				dataServer.getSharedContext(), performanceRegistry);

			// create the remote repository
			ServerRepositories clientReposiories = new ServerRepositories(new RemoteRepositoryWrapper(remoteRepository), teamRepository == null ? null
				: new TeamRepositoryWrapper(teamRepository), dataServer, new ClientInfoHost(clientHost, dataServer.getSharedContext()), userManager,
				dataServer.getSharedContext(), null);

			// The server-side set holds the raw repositories, the real client host and the
			// performance registry. The client-side set wraps the remote and team repositories,
			// uses a ClientInfoHost over the same client host, and gets no performance registry.
			// The client-side set is the one exported over RMI.
			initRepositories(sharedMemRepository, clientReposiories);

			// init plugins
			pluginManager.loadClientPlugins(null);
			// IPluginManager is registered only after the client plugins have been loaded.
			serviceRegistry.registerService(IPluginManager.class, pluginManager);
			// Server-only steps, in order: every solution's media is pinned in memory, all batches
			// start, the startup task runs synchronously on this thread, and a listener for server
			// config changes is added.
			if (serverStartup)
			{
				loadAllSolutionsCompletelyInMem();

				// start the batch manager
				getBatchManager().startAll();

				StartupTask sender = new StartupTask(this);
				sender.run();

				getServerManager().addServerConfigListener(new ServerConfigListener(getServerManager()));

			}
			// Make MessagesResourceBundle use the registered server resource bundles.
			MessagesResourceBundle.setApplicationServerLoader(new ApplicationServerLoader(this));
			initializeInternalizer(settings);

			// The security property is set unconditionally on every startServices call.
			Security.setProperty(strings[60], strings[59]);
			if (serverStartup) warnIncompatibleExtensions();
			if (serverStartup) registerMediaProtocolHandler();
			// Remote objects are exported and bound only if initRmi created a registry beforehand;
			// otherwise the services run without RMI exposure.
			if (rmiRegistry != null)
			{
				bindRemoteObjects();
			}
		}
		finally
		{
			synchronized (ApplicationServer.class)
			{
				starting = false;
				ApplicationServer.class.notifyAll();
			}
		}
		// With debugFlag set, every completed startServices call inverts DebugFlags.active, so two
		// calls restore the original value.
		if (debug)
		{
			DebugFlags.active = !DebugFlags.active;
		}
	}


	private void initRepositories(ServerRepositories serverRepositories, ServerRepositories clientRepositories)
	{
		// Both fields are set before anything is registered, because getServerAccess,
		// getLocalRepository and the plugins started below read them.
		this.serverRepositories = serverRepositories;
		this.clientRepositories = clientRepositories;

		// The server-side repositories are exposed through RemoteApplicationServer. Developer
		// startups also get a debug server built on the same repositories.
		serviceRegistry.registerService(IApplicationServer.class, new RemoteApplicationServer(this, this.serverRepositories, null));

		if (developerStartup)
		{
			serviceRegistry.registerService(IDebugApplicationServer.class, new DebugRemoteServer(this, serverRepositories, null));
		}

		// Server plugins start here through the lazily created server access object, before the
		// optional media types are loaded.
		getPluginManager().initServerPlugins(getServerAccess());

		try
		{
			// load external media types
			Settings settings = getService(Settings.class);
			// The media types config path is built under the server directory from strings[34],
			// joining three more path segments with the platform separator.
			File configFile = new File(settings.getProperty(strings[34]) + File.separator + strings[96] + File.separator + strings[95] + File.separator +
				strings[97]);
			// An unreadable or missing file is skipped silently. A failure while reading or
			// registering is logged and does not abort startup.
			if (configFile.canRead())
			{
				ConfigXmlReader xmlReader = new ConfigXmlReader();
				((AbstractRepository)getLocalRepository()).registerMimeTypes(xmlReader.loadEntries(configFile));
			}
		}
		catch (Exception ex)
		{
			Debug.error(strings[98], ex);
		}
	}

	/**
	 * Adds the parent package of the media protocol handler to the protocol handler packages system property when not present yet.
	 **/
	private static void registerMediaProtocolHandler()
	{
		try
		{
			// Takes the package of the media Handler and drops its last segment. For example,
			// com.pritalia.j2db.protocol.media becomes com.pritalia.j2db.protocol, which is the
			// form a protocol handler package property lists.
			String buz = Handler.class.getPackage().getName();
			buz = buz.substring(0, buz.lastIndexOf('.'));

			String pkgs = System.getProperty(strings[92], "");
			// The name is appended only when the property text does not already contain it, using
			// a substring test, so repeated startups do not add it twice.
			if (pkgs.indexOf(buz) == -1)
			{
				if (pkgs.length() != 0)
				{
					pkgs += "";
				}
				pkgs += buz;
				System.setProperty(strings[92], pkgs);
			}
		}
		catch (RuntimeException e)
		{
			// A runtime failure here only produces a warning and a trace; startup continues.
			Debug.warn(strings[91] + e.getMessage());
			Debug.trace(e);
		}
	}

	private static void restoreMaintenanceMode(Settings settings, ClusterContext clusterContext)
	{
		// Maintenance mode is on when either strings[2] or strings[1] is true, both defaulting to
		// strings[0].
		boolean maintenanceMode = Utils.getAsBoolean(settings.getProperty(strings[2], strings[0])) ||
			Utils.getAsBoolean(settings.getProperty(strings[1], strings[0]));
		// If strings[1] is present it is removed, and its effect is carried over into strings[2]
		// when the mode is on. The settings are then saved, so the move happens only once; a save
		// failure is logged.
		if (settings.remove(strings[1]) != null)
		{
			if (maintenanceMode) settings.setProperty(strings[2], Boolean.toString(true));
			try
			{
				settings.save();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		// The cluster context receives the combined mode on every call, whether or not the
		// settings were rewritten.
		clusterContext.setServerMaintenanceMode(maintenanceMode);
	}

	/**
	 * Initialize the internalizer settings and use the maximum size unless it has been set by the user
	 * 
	 * @param settings
	 */
	private static void initializeInternalizer(Settings settings)
	{
		// strings[89] is a one-shot request. When it equals strings[0], strings[88] is reset; in
		// every case strings[89] is removed and the settings are saved, and any save error is
		// ignored.
		String clear_cache = settings.getProperty(strings[89]);
		if (clear_cache != null)
		{
			if (clear_cache.equals(strings[0]))
			{
				settings.setProperty(strings[88], "");
			}
			settings.remove(strings[89]);
			try
			{
				settings.save();
			}
			catch (Exception e1)
			{
			}
		}
		// strings[88] gets the default strings[90] only when the key is absent. A value the user
		// set is kept and parsed into Internalize's maximum size.
		if (!settings.containsKey(strings[88]))
		{
			settings.setProperty(strings[88], strings[90]);

		}
		Internalize.setMaxSize(Utils.getAsInteger(settings.getProperty(strings[88], strings[90])));

	}


	private void notifyUserLimit()
	{
		// The administrator setting strings[106] must be present for a notification to be sent.
		String adminUser = getService(Settings.class).getProperty(strings[106]);

		int clientCount = clientHost.getClientCount();
		// With unlimited web licenses, only licensed clients count toward the threshold.
		if (LicenseManager.hasUnlimitedWebLicenses())
		{
			clientCount = clientHost.getLicensedClientCount();
		}
		// The threshold is ceil(|max * 0.9|). With a maximum of 50 users it is 45, so mail is sent
		// only when the count is 46 or more.
		boolean mail2Admin = (clientCount > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 0.9)));
		// Nothing is sent without an administrator setting, without a data server, or below the
		// threshold.
		if (adminUser == null || dataServer == null || !mail2Admin)
		{
			return;
		}

		// The mail service is looked up by name in the registry. Its method named strings[110] is
		// found by reflection, taking the first public method with that name.
		Remote remote = getRemoteService(strings[118]);
		if (remote != null)
		{
			try
			{
				String machineName = System.getProperty(strings[114]);
				Method mail = null;
				Method[] methods = remote.getClass().getMethods();
				for (Method method : methods)
				{
					if (strings[110].equals(method.getName()))
					{
						mail = method;
						break;
					}
				}
				// Takes the text after the first '@'. When there is no '@', indexOf gives -1, so
				// the whole setting is used.
				String adminUserEmail = adminUser.substring(adminUser.indexOf('@') + 1);

				String subject = strings[105] + adminUserEmail + '>';
				int usedClients = clientHost.getClientCount();
				// The percentage uses the total client count, not the licensed count. For example,
				// 46 clients of 50 gives ceil(4600.0 / 50) = 92.
				int percentage = (int)Math.ceil(usedClients * 100.0 / (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount())));

				StringBuilder body = new StringBuilder(400);
				body.append(strings[112]);
				body.append((machineName != null ? '(' + machineName + ')' : ""));
				body.append('\n');
				body.append(strings[109]);
				body.append(InetAddress.getLocalHost().getHostName());
				body.append('(');
				body.append(InetAddress.getLocalHost().getHostAddress());
				body.append(')');
				body.append(strings[115]);
				body.append(percentage);
				body.append(strings[107]);
				body.append(usedClients);
				body.append(strings[116]);
				body.append(LicenseManager.getMaxUserCount());
				body.append(strings[111]);
				body.append(strings[108]);
				body.append(strings[113]);
				body.append(strings[119]);
				// make the mail
				mail.invoke(remote, new Object[] { ClusterContext.LOCALSERVER_CLIENT_ID, adminUser, subject, strings[117], body.toString(), null, null, null,
					null });
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
		}
	}

	public void loadAllSolutionsCompletelyInMem()
	{
		try
		{
			// Lists every root object of type 43 and treats each one as solution metadata.
			RootObjectMetaData[] allRMetadata = serverRepositories.getRepository().getRootObjectMetaDatasForType(43);
			for (RootObjectMetaData element : allRMetadata)
			{
				RootObjectMetaData smd = element;
				try
				{
					// Import hook solutions are skipped. Every other solution has its active
					// release loaded and all of its media pinned.
					if (!SolutionMetaData.isImportHook((SolutionMetaData)smd))
					{
						Solution s = (Solution)serverRepositories.getRepository().getActiveRootObject(smd.getRootObjectId());
						makeMediaPermanent(s);
					}
				}
				catch (Exception e)
				{
					// A failure for one solution is logged with its name, and the loop moves on to
					// the next solution. A failure listing the metadata is logged by the outer
					// handler.
					Debug.error(strings[135] + smd.getName() + strings[137], e);
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(strings[136], e);
		}
	}

	private static void makeMediaPermanent(Solution s)
	{
		// Walks the solution's media with getMedias(false), loading each blob and then marking it
		// permanent.
		Iterator<Media> it = s.getMedias(false);
		while (it.hasNext())
		{
			Media m = it.next();
			m.getMediaData(); // make sure it is in memory
			m.makeBlobPermanent();
		}
	}

	@Override
	public IWebClientSessionFactory getWebClientSessionFactory()
	{
		return getService(IWebClientSessionFactory.class);
	}

	@Override
	public String getPritaliaApplicationServerDirectory()
	{
		return getService(Settings.class).getProperty(strings[34]);
	}

	/**
	 * Cached port, where -1 means it has not been resolved yet. The field is volatile so that a
	 * port resolved on one thread is visible to others.
	 */
	private volatile int webServerPort = -1;

	@Override
	public int getWebServerPort()
	{
		boolean debug = debugFlag;
		// Once a real port has been cached it is returned without touching the file system. While
		// the value is still -1, every call repeats the file check.
		if (webServerPort != -1)
		{
			return webServerPort;
		}

		// get the http server port
		File serverXMLFile = WebServer.getServerXmlFile();
		// The error for a missing server xml is logged only when the server folder strings[96]
		// exists. Without debugFlag that case returns -1 at once; otherwise a trace is logged, and
		// the port is read only under debugFlag.
		if (!serverXMLFile.exists())
		{
			// only report the missing file when the server folder exists
			if (new File(getPritaliaApplicationServerDirectory(), strings[96]).exists())
			{
				Debug.error(strings[138] + serverXMLFile.getPath(), null);
				if (!debug)
				{
					return webServerPort;
				}
			}
			Debug.trace(strings[56]);
			if (debug)
			{
				webServerPort = WebServer.getHTTPPort();
			}
		}
		else
		{
			// With the file present, the port reported by the web server is cached and returned.
			webServerPort = WebServer.getHTTPPort();
		}
		return webServerPort;
	}

	public void setWebServerPort(int port)
	{
		// The port is changed only when the server xml exists, unless debugFlag is set. On success
		// both the web server configuration and the cache get the new value.
		File serverXMLFile = WebServer.getServerXmlFile();
		if (!serverXMLFile.exists())
		{
			Debug.error(strings[56], null);
			if (!debugFlag)
			{
				return;
			}
		}
		WebServer.setHttpPort(port);
		webServerPort = port;
	}

	@Override
	public boolean isDeveloperStartup()
	{
		return developerStartup;
	}

	public boolean isTeamStartup()
	{
		// True only after initRepository kept a team repository.
		return teamRepository != null;
	}

	public boolean isServerStartup()
	{
		return serverStartup;
	}

	@Override
	public IServerManagerInternal getServerManager()
	{
		return (IServerManagerInternal)getService(IServerManagerInternal.class);
	}

	public StatusMonitor getClusterStatusMonitor()
	{
		return statusMonitor;
	}

	public boolean isRunningInCluster()
	{
		return StatusMonitor.isRunningClustered();
	}

	@Override
	public BatchManager getBatchManager()
	{
		// Created on first call; startServices and createXMLInMemoryImportHandler rely on this.
		if (batchManager == null)
		{
			batchManager = new BatchManager();
		}
		return batchManager;
	}

	@Override
	public IUserManager getUserManager()
	{
		return userManager;
	}

	@Deprecated
	public Settings getSettings()
	{
		return getService(Settings.class);
	}

	public int getUsedRMIRegistryPort()
	{
		return rmiPort;
	}

	void initRmi() throws Exception
	{
		Settings settings = getService(Settings.class);
		// A non-empty strings[73] setting is copied into the system property of the same key.
		String os_registry_port = settings.getProperty(strings[73], "");
		if (!"".equals(os_registry_port))
			System.setProperty(strings[73], os_registry_port);
		// The URL setting strings[71] defaults to strings[68]. When it is non-empty, system
		// property strings[66] is set to the URL followed by strings[81].
		String url = settings.getProperty(strings[71], strings[68]);
		if (!"".equals(url) && !"".equals(url))
		{
			System.setProperty(strings[66], url + strings[81]);
		}

		// The port comes from strings[74]; a parsed value of 0 falls back to 1099.
		rmiPort = Utils.getAsInteger(settings.getProperty(strings[74]));
		boolean useCompression = Utils.getAsBoolean(settings.getProperty(strings[78], strings[70]));

		if (rmiPort == 0) rmiPort = 1099;

		boolean rmi_secure = Utils.getAsBoolean(settings.getProperty(strings[67], strings[70]));
		boolean rmiMode = rmi_secure;
		// A registry is created only once, and only when strings[67] is true (default
		// strings[70]). Otherwise no registry exists and nothing is exported later.
		if (rmiRegistry == null && rmiMode)
		{
			try
			{
				// The socket factory class name comes from strings[77] with default strings[63].
				// An SSL context is built only when strings[79] is true.
				String className = settings.getProperty(strings[77], strings[63]);
				if (className != null)
				{
					// the factory is specified, create it
					try
					{
						SSLContext ctx = null;
						if (Utils.getAsBoolean(settings.getProperty(strings[79], strings[0])))
						{
							ctx = SecuritySupport.getSSLContext(settings.getAsProperties());
						}

						// The class is loaded through the web server's class loader when there is
						// one, otherwise through this class's loader. It must have a (SSLContext,
						// boolean, int, String) constructor.
						ClassLoader cloader = WebServer.getCatalinaClassLoader();
						if (cloader == null) cloader = this.getClass().getClassLoader();
						Class< ? > cls = Class.forName(className.trim(), true, cloader);
						Constructor< ? > ctor = cls.getConstructor(new Class[] { SSLContext.class, boolean.class, int.class, String.class });
						int tryCount = 0;
						// Up to 10 construction attempts are made, each failure moving to the next
						// port. Starting at 1099, three failures give a factory on 1102.
						while (rmiSocketFactoryFactory == null && tryCount++ < 10)
						{
							try
							{
								rmiSocketFactoryFactory = (IRMIServerSocketFactoryFactory)ctor.newInstance(new Object[] { ctx, new Boolean(useCompression),
									new Integer(rmiPort), settings.getProperty(strings[7], strings[65]) });
							}
							catch (Exception ex)
							{
								rmiPort++;
							}
						}
					}
					catch (Exception ex)
					{
						Debug.error(strings[72], ex);
					}
				}
			}
			catch (Exception ex)
			{
				Debug.trace(ex);
			}

			// Without a factory no registry can be created, so startup fails with
			// IllegalStateException naming the port.
			if (rmiSocketFactoryFactory == null) // something was wrong with the above configuration
			{
				String str = strings[69] + rmiPort;
				Debug.error(str);
				throw new IllegalStateException(str);
			}

			// create the local registry
			int rmitryCount = 0;
			boolean createdRegistry = false;
			// Registry creation also gets up to 10 tries, each RemoteException logging and moving
			// one port up. If 1102 is taken, the registry ends up on 1103.
			while (rmitryCount < 10 && !createdRegistry)
			{
				try
				{
					rmitryCount++;
					rmiRegistry = LocateRegistry.createRegistry(rmiPort, rmiSocketFactoryFactory.getClientSocketFactory(),
						rmiSocketFactoryFactory.getServerSocketFactory());
					createdRegistry = true;
				}
				catch (RemoteException re)
				{
					Debug.error(strings[80] + rmiPort + strings[76] + re);
					createdRegistry = false;
					rmiPort++;
				}
			}
			if (!createdRegistry)
			{
				throw new IllegalStateException(strings[80] + rmiPort);
			}
		}

		// The final port is logged and stored under strings[64], even when no registry was created
		// in this call.
		Debug.log(strings[75] + rmiPort);

		settings.setProperty(strings[64], Integer.toString(rmiPort));
	}


	private void bindRemoteObjects() throws RemoteException, AccessException
	{
		// bind service objects to rmi
		RemoteRepositoryProxy rrProxy = new RemoteRepositoryProxy(this, clientRepositories, null, null);
		exportRemote(dataServer);
		exportRemote(clientRepositories.getRemoteHost());
		exportRemote(userManager);
		exportRemote(clientRepositories.getRepository());
		// The team repository is exported separately only when it exists and is a different object
		// from the main repository, so the same object is never exported twice.
		if (clientRepositories.getTeamRepository() != null && clientRepositories.getRepository() != clientRepositories.getTeamRepository())
		{
			exportRemote(clientRepositories.getTeamRepository());
		}
		exportRemote(clientRepositories);
		exportRemote(rrProxy);
		// The proxy is bound under the IApplicationServer class name. rebind replaces any earlier
		// binding under that name.
		if (rmiRegistry != null)
		{
			rmiRegistry.rebind(IApplicationServer.class.getName(), rrProxy);
		}

		// bind all the database servers to rmi naming
		IServerManagerInternal sm = (IServerManagerInternal)getService(IServerManagerInternal.class);
		// Every server the manager lists is exported. exportRemote skips the repository server
		// when client repository access is disallowed.
		String[] serverNames = sm.getServerNames(true, false, false, false);
		for (String element : serverNames)
		{
			exportRemote(sm.getServer(element, true, false));
		}
		// Servers enabled later are handled by this listener.
		sm.setServerEnableListener(new ServerEnableListener(this));
	}

	public String getClientRmiSocketFactoryFactory()
	{
		// Returns null when initRmi created no socket factory factory, which includes every start
		// without secure RMI.
		if (rmiSocketFactoryFactory != null)
		{
			return rmiSocketFactoryFactory.getClientSocketFactoryFactoryName();
		}
		return null;
	}

	public String[] getClientRmiSocketFactoryLibraries()
	{
		if (rmiSocketFactoryFactory != null)
		{
			return rmiSocketFactoryFactory.getClientRmiSocketFactoryLibraries();
		}
		return null;
	}

	public Pair<String, String>[] getClientRmiSocketFactorySettings()
	{
		if (rmiSocketFactoryFactory != null)
		{
			return rmiSocketFactoryFactory.getClientRmiSocketFactorySettings();
		}
		return null;
	}


	public long getStartTime()
	{
		return startTime;
	}

	public void registerService(String serviceName, Remote service) throws RemoteException
	{
		// The service is registered first and then exported. The export happens only when an RMI
		// registry exists.
		serviceRegistry.registerService(serviceName, service);
		exportRemote(service);
	}

	private void exportRemote(Remote obj) throws RemoteException
	{
		// A database server whose name is blocked for client repository access is silently skipped
		// and not recorded.
		if (obj instanceof DatabaseServer && !isClientRepositoryAccessAllowed(((DatabaseServer)obj).getName()))
		{
			Debug.trace(strings[87]);
			return;
		}

		// Objects marked UnexportableRemote are rejected with IllegalArgumentException rather than
		// skipped.
		if (obj instanceof UnexportableRemote)
		{
			throw new IllegalArgumentException(strings[86] + obj.getClass());
		}

		// Objects are exported on the same port and socket factories as the registry and recorded
		// for unexport. Without a registry nothing is exported or recorded.
		if (rmiRegistry != null)
		{
			UnicastRemoteObject.exportObject(obj, rmiPort, rmiSocketFactoryFactory.getClientSocketFactory(), rmiSocketFactoryFactory.getServerSocketFactory());
			exportedRemotes.add(obj);
		}
	}

	@Override
	public void setServerProcess(String clientId)
	{
		// An unknown client id leaves every proxy unchanged.
		ClientProxy proxy = clientHost.getClientProxy(clientId);
		if (proxy != null) proxy.setLocal(true);
	}

	public boolean isServerProcess(String clientId)
	{
		// True only for a known client whose proxy has been marked local through setServerProcess.
		ClientProxy proxy = getClientHost().getClientProxy(clientId);
		if (proxy != null && proxy.isLocal())
		{
			return true;
		}
		return false;
	}

	public boolean isAuthenticated(String clientId)
	{
		// The local server id always passes, and so does every client when strings[134] (default
		// strings[70]) is false. Otherwise the client needs a proxy whose client info carries a
		// user uid. The setting is read from the Settings singleton, not from the registry.
		if (!ClusterContext.LOCALSERVER_CLIENT_ID.equals(clientId) && Boolean.parseBoolean(Settings.getInstance().getProperty(strings[134], strings[70])))
		{
			ClientProxy proxy = getClientHost().getClientProxy(clientId);
			if (proxy != null && proxy.getClientInfo().getUserUid() != null)
			{
				return true;
			}
			return false;
		}
		else return true;
	}

	public IServerAccess getServerAccess()
	{
		// Created on first use and reused afterwards; initRepositories is the first caller.
		if (serverAccess == null)
		{
			serverAccess = new ServerAccessImpl(this);
		}
		return serverAccess;
	}

	public Remote getRemoteService(String serviceName)
	{
		return (Remote)serviceRegistry.getService(serviceName);
	}

	public void alertClients(String solutionName)
	{
		clientHost.alertClients(solutionName);
	}

	@Override
	public String checkDefaultPritaliaAuthorisation(Object username, Object password)
	{
		String userUid = null;
		try
		{
			// A null username or password skips the check and leaves userUid null. An exception
			// from the user manager is logged and treated the same way.
			if (username != null && password != null)
			{
				userUid = getUserManager().checkPasswordForUserName(this.clientId, username.toString(), password.toString());
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}

		// Every failed check sleeps for three seconds before returning null. If the sleep is
		// interrupted, null is still returned unless debugFlag is set.
		if (userUid == null)
		{
			try
			{
				Thread.sleep(3000L);
				return null;
			}
			catch (InterruptedException e)
			{
				if (!debugFlag)
				{
					return null;
				}
			}
		}

		try
		{
			// A valid user also needs at least one group; a null or empty group list is logged and
			// rejected.
			String[] groups = getUserManager().getUserGroups(this.clientId, userUid);
			if (groups == null || groups.length <= 0)
			{
				Debug.log(strings[122] + username + strings[121]);
				return null;
			}
		}
		catch (RemoteException e)
		{
			Debug.error(e);
			return null;
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
			return null;
		}
		return userUid;
	}

	public void shutDown(final int exitCode)
	{
		// Cleanup runs in a ShutdownHook during JVM exit. Every call registers another hook before
		// System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook(this)));
		System.exit(exitCode);
	}

	public void startWebServer() throws Exception
	{
		// A WebServerStarter is always scheduled five seconds out on the executor. If a
		// StarterService is registered, it is started and the method returns unless debugFlag is
		// set; otherwise the web server is started directly.
		getExecutor().schedule(new WebServerStarter(null), 5L, TimeUnit.SECONDS);
		StarterService starterService = (StarterService)serviceRegistry.getService(StarterService.class);
		if (starterService != null)
		{
			starterService.start();
			if (!debugFlag)
			{
				return;
			}
		}
		WebServer.startWebServer();
	}

	private void shutdownServices()
	{
		// Teardown order: client host, user manager, server manager, plugins, beans, look and
		// feel, caches, executor, RMI objects, then socket factories. Each step logs its own
		// exception so later steps still run.
		try
		{
			if (clientHost != null)
			{
				clientHost.shutDown();
				clientHost = null;
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		if (userManager != null)
		{
			try
			{
				userManager.dispose();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
			userManager = null;
		}
		IServerManagerInternal serverManager = getService(IServerManagerInternal.class);
		if (serverManager != null)
		{
			try
			{
				serverManager.close();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
			serverManager = null;
			// The closed server manager is unregistered so that it is not fetched again from the
			// registry.
			serviceRegistry.ungetService(IServerManagerInternal.class);
		}

		IPluginManagerInternal pluginManager = getService(IPluginManagerInternal.class);
		if (pluginManager != null)
		{
			try
			{
				pluginManager.flushCachedItems();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
			pluginManager = null;
			serviceRegistry.ungetService(IPluginManagerInternal.class);
		}
		// The static PluginManager state is disposed even when no plugin manager was registered.
		PluginManager.dispose();

		IBeanManagerInternal beanManager = getService(IBeanManagerInternal.class);
		if (beanManager != null)
		{
			try
			{
				beanManager.dispose();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
			beanManager = null;
			serviceRegistry.ungetService(IBeanManagerInternal.class);
		}

		ILAFManagerInternal lafManager = getService(ILAFManagerInternal.class);
		if (lafManager != null)
		{
			try
			{
				lafManager.dispose();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
			lafManager = null;
			serviceRegistry.ungetService(ILAFManagerInternal.class);
		}

		// flush the persist cache
		ComponentFactory.flushCachedItems(null);

		// clear the form/css/script cache
		if (getService(IWebClientSessionFactory.class) != null)
		{
			// The form cache is cleared only when a web client session factory is registered.
			TemplateGenerator.clearFormCache();
		}
		ScheduledExecutorService executor = getService(ScheduledExecutorService.class);
		if (executor != null)
		{
			try
			{
				// shutdownNow interrupts running tasks and drops queued ones, including a pending
				// WebServerStarter.
				executor.shutdownNow();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
			serviceRegistry.ungetService(ScheduledExecutorService.class);
			executor = null;
		}

		if (rmiRegistry != null)
		{
			Iterator<Remote> it = exportedRemotes.iterator();
			while (it.hasNext())
			{
				Remote aRemote = it.next();
				try
				{
					// Forced unexport removes each object even when calls are still pending; each
					// result is logged.
					boolean unexported = UnicastRemoteObject.unexportObject(aRemote, true);
					Debug.log(strings[103] + aRemote + strings[102] + unexported);
				}
				catch (NoSuchObjectException ex)
				{
					Debug.error(ex);
				}
			}
			try
			{
				// The registry is nulled and the export set cleared only when unexporting the
				// registry succeeds. After a NoSuchObjectException both stay as they were.
				boolean unexported = UnicastRemoteObject.unexportObject(rmiRegistry, true);
				Debug.log(strings[101] + unexported);
				rmiRegistry = null;
				exportedRemotes.clear();
			}
			catch (NoSuchObjectException nsoe)
			{
				Debug.error(nsoe);
			}
		}

		if (rmiSocketFactoryFactory != null)
		{
			try
			{
				rmiSocketFactoryFactory.close();
			}
			catch (Throwable t)
			{
				Debug.error(t);
			}
		}

		if (dataServer != null)
		{
			dataServer = null;
		}
		if (serverRepositories != null)
		{
			serverRepositories = null;
		}

		// The UIManager default strings[100] is removed unless system property strings[99] equals
		// strings[70].
		if (!strings[70].equals(System.getProperty(strings[99]))) UIManager.getDefaults().remove(strings[100]);

		// Resets the process-wide state that startServices set up, so a later start in the same
		// JVM begins fresh.
		Internalize.setMaxSize(0);
		MessagesResourceBundle.setApplicationServerLoader(null);
		AnnotationManagerReflection.flushCachedItems();

		// The starter is reset after the services are gone, followed by the static template and
		// column type caches.
		serverStarter.reset();

		ColumnType.clearInstances();
		MethodTemplate.clearTemplates();
		ServerConfig.clearTemplates();
	}

	@Override
	public void shutDown()
	{
		try
		{
			// A web server stop failure is logged and does not prevent the services from shutting
			// down.
			WebServer.stopWebServer();
		}
		catch (Exception e)
		{
			Debug.error(strings[85], e);
		}

		shutdownServices();
	}

	@Override
	public String getClientId()
	{
		return clientId;
	}

	/**
	 * Warns about installed extensions that are not compatible with the current version.
	 */
	private void warnIncompatibleExtensions()
	{
		try
		{
			// Extensions are read from folder strings[133] under the server directory. A missing
			// folder or a null extension list ends the check without a warning.
			String dir = getPritaliaApplicationServerDirectory();
			File extensionsRootFolder = new File(dir, strings[133]);
			if (extensionsRootFolder.exists())
			{
				FileBasedExtensionProvider extensionProvider = new FileBasedExtensionProvider(extensionsRootFolder, true, null);
				DependencyMetadata[] extensions = extensionProvider.getAllAvailableExtensions();
				if (extensions == null) return;
				for (DependencyMetadata md : extensions)
				{
					// Only extensions that declare a dependency and report it as incompatible are
					// warned about. The warning shows the current version and the declared minimum
					// and maximum.
					if (md.getPritaliaDependency() != null && !md.getPritaliaDependency().isCompatibleVersion())
					{
						Debug.warn(strings[131] + md.extensionName + strings[129] + VersionStringUtils.getCurrentPritaliaVersion() + strings[132] +
							md.getPritaliaDependency().minVersion + strings[130] + md.getPritaliaDependency().maxVersion + "");
						incompatibleExtensions = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	/**
	 * @return true if the server is still starting, false otherwise
	 */
	public boolean isStarting()
	{
		// Reads the shared static flag, so it reflects a startup in progress on any instance.
		return starting;
	}

	public boolean hadIncompatibleExtensionsWhenStarted()
	{
		return incompatibleExtensions;
	}

	/**
	 * Shared across all instances and used together with the ApplicationServer.class monitor in
	 * startServices.
	 */
	private static boolean starting = false;

	/**
	 * The bean manager.
	 */
	@Override
	public IBeanManagerInternal getBeanManager()
	{
		// Created on first call from the plugin manager's class loader and registered. This
		// requires the plugin manager to be registered first, which startServices ensures.
		IBeanManagerInternal beanManager = getService(IBeanManagerInternal.class);
		if (beanManager == null)
		{
			beanManager = createBeanManager(getPluginManager().getClassLoader());
			serviceRegistry.registerService(IBeanManagerInternal.class, beanManager);
		}
		return beanManager;
	}

	@Override
	public ServerBeanManager createBeanManager(ClassLoader classLoader)
	{
		// init runs before the manager is returned; createBeanManager does not register it, unlike
		// getBeanManager.
		ServerBeanManager beanManager = new ServerBeanManager(classLoader);
		beanManager.init();

		return beanManager;
	}

	@Override
	public ILAFManagerInternal getLafManager()
	{
		// Created on first call from the base class loader, initialised, then registered so later
		// calls reuse it.
		ILAFManagerInternal lafManager = getService(ILAFManagerInternal.class);
		if (lafManager == null)
		{
			lafManager = new ServerLafManager(getBaseClassLoader());
			lafManager.init();
			serviceRegistry.registerService(ILAFManagerInternal.class, lafManager);
		}
		return lafManager;
	}

	public ClassLoader getBaseClassLoader()
	{
		return baseClassLoader;
	}

	@Override
	public IPluginManagerInternal getPluginManager()
	{
		return (IPluginManagerInternal)getService(IPluginManagerInternal.class);
	}

	@Override
	public ClusterContext getDataServer()
	{
		return dataServer;
	}

	@Override
	public IServerStatus getServerStatus()
	{
		return serverStatus;
	}

	public ClientHost getClientHost()
	{
		return clientHost;
	}

	public IPerfomanceRegistry getLocalJSFunctionPerformanceRegistry()
	{
		try
		{
			// Valid only after startServices has set serverRepositories. A RemoteException is
			// logged and null returned.
			return serverRepositories.getFunctionPerfomanceRegistry();
		}
		catch (RemoteException e)
		{
			Debug.log(e);
			return null;
		}
	}

	@Override
	public IRepository getLocalRepository()
	{
		// Reads the server-side repositories, so it works only after initRepositories has run.
		return serverRepositories.getRepository();
	}

	public IDeveloperRepository getDeveloperRepository()
	{
		return developerRepository;
	}

	public ITeamRepository getTeamRepository()
	{
		// Comes from the server-side repositories, not directly from the teamRepository field.
		return serverRepositories.getTeamRepository();
	}

	public Map<String, HttpServlet> getWebServices()
	{
		return webServices;
	}

	public void registerWebService(String servletName, HttpServlet servlet)
	{
		// The map is created on first registration; a later servlet registered under the same name
		// replaces the earlier one.
		if (webServices == null)
		{
			webServices = new HashMap<String, HttpServlet>();
		}
		webServices.put(servletName, servlet);
	}

	public DataSource getDataSource(String serverName) throws Exception
	{
		// An unknown server name yields null rather than an exception.
		DatabaseServer rs = (DatabaseServer)getService(IServerManagerInternal.class).getServer(serverName);
		if (rs != null)
		{
			return rs.getDataSource();
		}
		return null;
	}

	public Connection getDBServerConnection(String serverName, String clientType) throws Exception
	{
		// Returns null before startServices or after shutdown, when there is no data server.
		if (dataServer != null)
		{
			return dataServer.getConnection(serverName, clientType);
		}
		return null;
	}

	public Object getNextSequence(String serverName, String tableName, String columnName) throws Exception
	{
		// Sequence values come from the named server; an unknown name yields null.
		DatabaseServer rs = (DatabaseServer)getService(IServerManagerInternal.class).getServer(serverName);
		if (rs != null)
		{
			return rs.getNextSequence(tableName, columnName);
		}
		return null;
	}

	public boolean activateSolutionMethodInClient(String clientID, String solutionName, String methodName, StartupArguments arguments)
	{
		Settings settings = getService(Settings.class);
		// Only allowed when strings[94] is true (default strings[70]). The solution is looked up
		// by name as a type 43 root object; a missing solution or any error gives false.
		if (Utils.getAsBoolean(settings.getProperty(strings[94], strings[70])))
		{
			try
			{
				RootObjectMetaData amd = getLocalRepository().getRootObjectMetaData(solutionName, 43);
				if (amd == null)
				{
					return false;
				}
				return dataServer.activateSolutionMethod(clientID, amd.getRootObjectId(), methodName, arguments);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			return false;
		}
		return false;
	}

	@Override
	public IDebugClientHandler getDebugClientHandler()
	{
		return (IDebugClientHandler)getService(IDebugClientHandler.class);
	}

	/**
	 * Initialize the logging system. Has to be called before any logging
	 * is done.
	 * 
	 * @param configuration the configuration parameters Log4J will use.
	 * @throws Exception 
	 */
	public static void initLoggingSystem(Properties configuration) throws Exception
	{
		// An appender class or layout equal to strings[36] or strings[31] is replaced with
		// SlidingWindowAppender or Log4JHTMLTableLayout before log4j reads the properties.
		String appenderClass = configuration.getProperty(strings[41] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME);
		if (appenderClass != null && appenderClass.equals(strings[36]))
		{
			configuration.setProperty(strings[41] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
		}
		String appenderLayoutClass = configuration.getProperty(strings[41] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME + strings[39]);
		if (appenderLayoutClass != null && appenderLayoutClass.equals(strings[31]))
		{
			configuration.setProperty(strings[41] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME + strings[39], Log4JHTMLTableLayout.class.getName());
		}

		// if no logging configuration is present, create a default one
		boolean log4jNotConfigured = true;
		// Any key starting with strings[24] counts as an existing log4j configuration, and the
		// defaults below are then skipped entirely.
		Iterator<Object> keys = configuration.keySet().iterator();
		while (keys.hasNext())
		{
			String k = (String)keys.next();
			if (k.startsWith(strings[24]))
			{
				log4jNotConfigured = false;
				break;
			}
		}
		if (log4jNotConfigured)
		{
			configuration.setProperty(strings[22], strings[0]);

			configuration.setProperty(strings[41] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
			configuration.setProperty(strings[41] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME + strings[39], Log4JHTMLTableLayout.class.getName());
			configuration.setProperty(strings[41] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME + strings[32], strings[47]);
			configuration.setProperty(strings[41] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME + strings[29], strings[38]);


			configuration.setProperty(strings[20], strings[50]);
			configuration.setProperty(strings[28], strings[50]);
			configuration.setProperty(strings[54], strings[53]);
			configuration.setProperty(strings[52], strings[49] + ApplicationServer.CONFIG_SERVLET_APPENDER_NAME);

			configuration.setProperty(strings[48], strings[46]);
			configuration.setProperty(strings[25], strings[51]);
			configuration.setProperty(strings[45], strings[27]);
			configuration.setProperty(strings[42], strings[21]);
			// The default log file path is built from LogDir, the platform separator and
			// strings[44].
			configuration.setProperty(strings[40], strings[33] + LogDir + "" + "" + File.separator + strings[44]);
			configuration.setProperty(strings[55], strings[26]);
			configuration.setProperty(strings[23], "");
			configuration.setProperty(strings[37], strings[51]);
			configuration.setProperty(strings[35], strings[30]);
		}

		// The log path under strings[40] is resolved against the directory in strings[34],
		// printed, and used for configuration. The unresolved value is put back afterwards, so the
		// caller's properties keep the tagged form.
		String logPath = configuration.getProperty(strings[40]);
		String dir = configuration.getProperty(strings[34]);
		String resolvedLogPath = Text.processTags(logPath, new LogDirResolver(dir));
		configuration.setProperty(strings[40], resolvedLogPath);
		System.err.println(strings[43] + resolvedLogPath);
		ClassLoader oldContextClassLoader = null;
		try
		{
			// The context class loader is switched to this class's loader only around configure
			// and restored in finally. configure errors are printed rather than thrown.
			oldContextClassLoader = Thread.currentThread().getContextClassLoader();
			//force the use of this classloader else we have in some cases a different one and this will fail
			Thread.currentThread().setContextClassLoader(ApplicationServer.class.getClassLoader());

			PropertyConfigurator.configure(configuration);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(oldContextClassLoader);
		}
		configuration.setProperty(strings[40], logPath);
		// Debug is initialised last, after log4j has its configuration.
		Debug.init();
	}

	void runStartupCommand()
	{
		// runs synchronously when exitOnError is set, otherwise on the executor
		Settings settings = getService(Settings.class);
		ScheduledExecutorService executor = getService(ScheduledExecutorService.class);

		boolean exitOnError = false;
		String sdir = getPritaliaApplicationServerDirectory();
		// The command comes from strings[128]; a missing or empty value runs nothing. exitOnError
		// is read from strings[127] with default strings[0].
		String startupcmd = settings.getProperty(strings[128]);
		exitOnError = Boolean.parseBoolean(settings.getProperty(strings[127], strings[0]));
		if ((startupcmd != null) && (startupcmd.length() != 0))
		{
			String[] envp = getEnvironment(startupcmd, sdir);
			String[] cmdarray = getCmd(startupcmd, sdir);

			if (exitOnError)
			{
				try
				{
					// Execute the command
					Process proc = Runtime.getRuntime().exec(cmdarray, envp, new java.io.File(sdir));
					proc.waitFor();
					if (proc.exitValue() != 0)
					{
						Debug.log(strings[126] + proc.exitValue());
					}
					return;
				}
				catch (Exception ex)
				{
					Debug.error(ex);
					if (!debugFlag)
					{
						return;
					}
				}
			}
			executor.execute(new CommandRunnable(this, cmdarray, envp, sdir));
		}
	}

	public void doNativeShutdown()
	{
		Settings settings = getService(Settings.class);
		String sdir = getPritaliaApplicationServerDirectory();
		// Uses the registered settings and the server directory.
		ApplicationServer.doNativeShutdown(settings.getAsProperties(), sdir);
	}

	/**
	 * @param settings
	 * @param sdir
	 */
	public static void doNativeShutdown(Properties settings, String sdir)
	{
		// The command comes from strings[104]; a missing or empty value does nothing. The process
		// is started without waiting, and a start failure is logged.
		String shutdowncmd = settings.getProperty(strings[104]);
		if ((shutdowncmd != null) && (shutdowncmd.length() != 0))
		{
			String[] envp = getEnvironment(shutdowncmd, sdir);
			String[] cmdarray = getCmd(shutdowncmd, sdir);
			try
			{
				// Execute the command
				Runtime.getRuntime().exec(cmdarray, envp, new java.io.File(sdir));
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
		}
	}

	/**
	 * @param shutdowncmd
	 * @param sdir
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String[] getEnvironment(String shutdowncmd, String sdir)
	{
		// Placeholder strings[83] is replaced with the server directory. The text after the split
		// position found by indexOf becomes the environment input; when no position is found the
		// result is null.
		String filledShutdownCmd = Utils.stringReplace(shutdowncmd, strings[83], sdir);
		String envInput = null;
		int spacePos;
		if ((spacePos = filledShutdownCmd.indexOf("")) != -1)
		{
			envInput = filledShutdownCmd.substring(spacePos + 1);
		}

		String[] envp = null;
		if (envInput != null)
		{
			// When the input contains marker strings[33], each system variable is either inherited
			// as key=value or, if its name appears wrapped in the marker, substituted by value
			// into the input and not inherited separately.
			if (envInput.contains(strings[33]))
			{
				List originalEnv = new ArrayList();
				Map<String, String> sysenvvars = System.getenv();

				if (sysenvvars != null)
				{
					Iterator<String> it = sysenvvars.keySet().iterator();
					while (it.hasNext())
					{
						String key = it.next();
						String val = sysenvvars.get(key);
						if (envInput.contains(strings[33] + key + strings[33]) == false)
						{
							originalEnv.add(key + '=' + val);
						}
						else
						{
							envInput = envInput.replace(strings[33] + key + strings[33], val);
						}
					}

					// The input is split on strings[82] and its parts are appended after the
					// inherited variables. If System.getenv returned null, envp stays null.
					envp = envInput.split(strings[82]);
					for (String element : envp)
					{
						originalEnv.add(element);
					}

					envp = (String[])originalEnv.toArray(new String[0]);
				}
			}
			else
			{
				// Without the marker the input alone, split on strings[82], becomes the
				// environment, and no system variables are inherited.
				envp = envInput.split(strings[82]);
			}
		}
		return envp;
	}

	/**
	 * @param shutdowncmd
	 * @param sdir
	 * @return
	 */
	private static String[] getCmd(String shutdowncmd, String sdir)
	{
		// Uses the same placeholder replacement as getEnvironment. The text before the split
		// position, or the whole command when there is none, is split on strings[82] into exec
		// arguments.
		String filledShutdownCmd = Utils.stringReplace(shutdowncmd, strings[83], sdir);
		String cmdInput = null;
		int spacePos;
		if ((spacePos = filledShutdownCmd.indexOf("")) != -1)
		{
			cmdInput = filledShutdownCmd.substring(0, spacePos);
		}
		else
		{
			cmdInput = filledShutdownCmd;
		}
		return cmdInput.split(strings[82]);
	}

	@Override
	public ScheduledExecutorService getExecutor()
	{
		// Fetched from the registry on each call; it is null after shutdownServices unregistered
		// it.
		return (getService(ScheduledExecutorService.class));
	}

	/**
	 * Checks runtime license credentials.
	 * @param userName the credentials
	 * @param password the password
	 * @return true if valid
	 */
	public boolean checkRuntimeLicense(String userName, String password)
	{
		return LicenseManager.checkRuntime(userName, password);
	}

	public boolean checkMobileLicense(String userName, String password)
	{
		return LicenseManager.checkMobile(userName, password);
	}

	/**
	 * Check if there is any developer license at all.
	 * @return
	 */
	public boolean hasDeveloperLicense()
	{
		return LicenseManager.hasDeveloperLicense();
	}

	/**
	 * Checks whether this solution root object is encrypted, and if so whether it has the default password or not.
	 * If it has the default password or if it is not encrypted this method will return false.
	 * The method will return true if the solution has a password that is not the default password.
	 * @param ric
	 * @throws RepositoryException 
	 */
	@Override
	public boolean checkSolutionProtection(RootObjectImportInfo ric) throws RepositoryException
	{
		// The expected value is computed for a null, meaning default, password. The result is true
		// only when the import carries property 281 and its converted value differs from that
		// default.
		String obfuscatedPassword = calculateProtectionPassword(ric.info.name, ric.info.elementInfo.uuid, null);
		boolean passwordMismatch = isPasswordMismatch(ric, obfuscatedPassword);
		return passwordMismatch;
	}

	/**
	 * Checks whether this solution root object is encrypted with the provided password
	 * @param ric
	 * @return true if the solution is encrypted with a different password
	 * @throws RepositoryException 
	 */
	@Override
	public boolean checkSolutionPassword(RootObjectImportInfo ric, String uobfuscatedPassword) throws RepositoryException
	{
		// Same comparison, but the expected value is derived from the password the caller
		// supplied.
		String obfuscatedPassword = calculateProtectionPassword(ric.info.name, ric.info.elementInfo.uuid, uobfuscatedPassword);
		boolean passwordMismatch = isPasswordMismatch(ric, obfuscatedPassword);
		return passwordMismatch;
	}

	/**
	 * @param ric
	 */
	private boolean isPasswordMismatch(RootObjectImportInfo ric, final String obfuscatedPassword) throws RepositoryException
	{
		IRepository rep = getLocalRepository();

		// Element 281 from the content spec supplies the type used to convert the stored string
		// into the value being compared.
		ContentSpec.Element passwordElement = ((AbstractPersistFactory)rep).getContentSpec().getElementByContentID(281);

		// A root object without property 281 is treated as matching and gives false.
		if (ric.info.elementInfo.properties.get(new Integer(281)) != null)
		{
			String cryptedPassword = ((RootObjectInfo.PropertyInfo)ric.info.elementInfo.properties.get(new Integer(281))).value;
			Object passwordObject = ((AbstractPersistFactory)rep).convertArgumentStringToObject(passwordElement.getTypeID(), cryptedPassword);

			String parameter = (String)passwordObject;
			if (!obfuscatedPassword.equals(parameter))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	public IXMLImportEngine createXMLImportEngine(File directory, AbstractRepository pcrep, IDataServer backupDataServer, String backupClientID,
		IXMLImportUserChannel userChannel) throws RepositoryException
	{
		return XmlImportFactory.getXMLImportEngine(directory, pcrep, backupDataServer, backupClientID, userChannel);
	}

	public IXMLImportHandlerVersions11AndHigher createXMLInMemoryImportHandler(VersionInfo versionInfo, IDataServer backupDataServer, String backupClientID,
		IXMLImportUserChannel userChannel, AbstractRepository pcrep) throws RepositoryException
	{
		return XmlImportFactory.getXMLInMemoryImportHandler(versionInfo, backupDataServer, backupClientID, userChannel, pcrep, getBatchManager());
	}

	public IXMLExporter createXMLExporter(AbstractRepository pcrep, IUserManager userManager, IXMLExportUserChannel userChannel, Properties args,
		IDataServer backupDataServer, String backupClientID, IXMLExportI18NHelper i18NHelper)
	{
		return new XmlExporter(pcrep, userManager, userChannel, args, backupDataServer, backupClientID, i18NHelper);
	}

	public String calculateProtectionPassword(SolutionMetaData amd, String uobfuscatedPassword)
	{
		// Uses the metadata's name and root object uuid.
		return calculateProtectionPassword(amd.getName(), amd.getRootObjectUuid().toString(), uobfuscatedPassword);
	}

	public String calculateProtectionPasswordOld(SolutionMetaData amd, String uobfuscatedPassword)
	{
		return calculateProtectionPasswordOld(amd.getName(), amd.getRootObjectUuid().toString(), uobfuscatedPassword);
	}


	public boolean isSolutionProtected(SolutionMetaData amd)
	{
		// Protected means a stored password exists and differs from the value computed for the
		// default password. A null stored password means not protected.
		if (amd.getProtectionPassword() != null && !amd.getProtectionPassword().equals(calculateProtectionPassword(amd, null)))
		{
			return true;
		}
		return false;
	}

	public static String calculateProtectionPassword(String root_obj_name, String uuid, String password)
	{
		// lets the password also have effect on the obfuscated password.
		return calculateProtectionPasswordOld(root_obj_name, uuid, Utils.calculateMD5HashBase64((root_obj_name + (password != null ? password : ""))));
	}

	public static String calculateProtectionPasswordOld(String root_obj_name, String uuid, String password)
	{
		// The name, uuid and password are joined and hashed to Base64 MD5. A null password is
		// replaced with the hash of the name alone.
		return Utils.calculateMD5HashBase64(root_obj_name + "" + uuid.toString() + "" + (password != null ? password : Utils.calculateMD5HashBase64(root_obj_name)));
	}


	public boolean hasAdministatorAccess(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Header strings[139] is read; when it is missing, only the administrator check below
		// applies.
		String authentication = request.getHeader(strings[139]);
		boolean isAdmin = false;
		if (authentication != null)
		{
			// user username - password
			String authenticationInfo = authentication.substring(6); //also remove 'basic '
			String decodedAuthenticationInfo = new String(Utils.decodeBASE64(authenticationInfo));
			// The decoded text is split at the first ':', so the user name must not be empty while
			// the password may contain colons. For example, "user:pa:ss" gives user "user" and
			// password "pa:ss".
			int indexOFSeparator = decodedAuthenticationInfo.indexOf(':');
			if (indexOFSeparator > 0)
			{
				String userName = decodedAuthenticationInfo.substring(0, indexOFSeparator);
				String password = decodedAuthenticationInfo.substring(indexOFSeparator + 1);

				try
				{
					String userUID = userManager.checkPasswordForUserName(getClientId(), userName, password);
					if (userUID != null)
					{
						// A valid password is not enough: the user must also pass the
						// administrator check.
						isAdmin = ((IUserManagerInternal)userManager).checkIfUserIsAdministrator(getClientId(), userUID);
					}
				}
				catch (PritaliaException e)
				{
					Debug.error(e);
				}
			}
		}
		// A non-administrator is rejected with 401 and header strings[141] set to strings[140]
		// only when some administrator exists. With no administrators defined, access is granted.
		if (!isAdmin)
		{
			boolean administratorsAreAvailable = ((IUserManagerInternal)userManager).checkIfAdministratorsAreAvailable(getClientId());

			if (administratorsAreAvailable)
			{
				response.setHeader(strings[141], strings[140]);
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
		}
		return true;
	}

	public URL getResource(String name)
	{
		// Resolved through the registered ResourceLoader, which must be present.
		return getService(ResourceLoader.class).getResource(name);
	}

	public InputStream getResourceAsStream(String name)
	{
		return getService(ResourceLoader.class).getResourceAsStream(name);
	}

	@Override
	public void checkClientRepositoryAccess(String serverName) throws RepositoryException
	{
		if (!isClientRepositoryAccessAllowed(serverName))
		{
			// A blocked server name is logged and rejected with RepositoryException code 320.
			Debug.warn(strings[93]);
			throw new RepositoryException(320);
		}
	}

	@Override
	public boolean isClientRepositoryAccessAllowed(String serverName)
	{
		// Only one name is ever blocked: strings[3], compared after English-locale lowercasing.
		// All names are allowed when global access is on.
		if (!isClientRepositoryAccessAllowed())
		{
			if (strings[3].equals(Utils.toEnglishLocaleLowerCase(serverName)))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isClientRepositoryAccessAllowed()
	{
		// Read once from strings[84] (default false) and cached in a static field, so later
		// settings changes are not seen and every instance shares the value.
		if (allowClientRepositoryAccess == null)
		{
			allowClientRepositoryAccess = Boolean.valueOf(Utils.getAsBoolean(getService(Settings.class).getProperty(strings[84], String.valueOf(false))));
		}
		return allowClientRepositoryAccess.booleanValue();
	}

	private static Boolean allowClientRepositoryAccess = null;

	@SuppressWarnings("unchecked")
	public <S> S getService(Class<S> name)
	{
		// Unchecked cast, so the registered object must actually be of the requested type.
		return (S)serviceRegistry.getService(name);
	}

	public void setBaseClassloader(ClassLoader baseClassLoader)
	{
		this.baseClassLoader = baseClassLoader;
	}

	// package access for the helper classes of this server

	static ClientHost accessClientHost(ApplicationServer server)
	{
		// Static accessors give the package's helper classes access to this server's private
		// fields and methods.
		return server.clientHost;
	}

	static void accessMakeMediaPermanent(Solution solution)
	{
		makeMediaPermanent(solution);
	}

	static String accessClientId(ApplicationServer server)
	{
		return server.clientId;
	}

	static ServerRepositories accessServerRepositories(ApplicationServer server)
	{
		return server.serverRepositories;
	}

	static IServiceRegistry accessServiceRegistry(ApplicationServer server)
	{
		return server.serviceRegistry;
	}

	static ClusterContext accessDataServer(ApplicationServer server)
	{
		return server.dataServer;
	}

	static void accessNotifyUserLimit(ApplicationServer server)
	{
		server.notifyUserLimit();
	}

	static void accessExportRemote(ApplicationServer server, Remote remote) throws RemoteException
	{
		server.exportRemote(remote);
	}

	/**
	 * 144 entries built once in the static initializer through unmask(mask(...)); the indexes are
	 * used throughout for property keys, defaults and messages.
	 */
	private static final String[] strings;

	static final String INTERNAL_NAME;

	static final String INTERNAL_VALUE;

	static
	{
		// The two constants and every table entry come from the same mask-then-unmask pass, as do
		// the appender name and the log directory.
		INTERNAL_NAME = unmask(mask(""));
		INTERNAL_VALUE = unmask(mask(""));
		String[] table = new String[144];
		for (int i = 0; i < table.length; i++)
		{
			table[i] = unmask(mask(""));
		}
		strings = table;
		starting = false;
		CONFIG_SERVLET_APPENDER_NAME = unmask(mask(""));
		LogDir = unmask(mask(""));
		// The access cache starts cleared, so the first isClientRepositoryAccessAllowed call reads
		// the settings.
		allowClientRepositoryAccess = null;
	}

	private static char[] mask(String str)
	{
		char[] chars = str.toCharArray();
		int length;
		do
		{
			length = chars.length;
			// Arrays of two or more characters are returned unchanged.
			if (length >= 2)
			{
				return chars;
			}
		}
		while (length == 0);
		// A single character has its low two bits flipped by XOR with 3.
		chars[0] ^= 3;
		return chars;
	}

	private static String unmask(char[] chars)
	{
		int length = chars.length;
		int i = 0;
		do
		{
			int xorValue;
			// The XOR key cycles with period five through 121, 28, 40, 30 and 3. For example,
			// index 7 gives 7 % 5 = 2 and uses 40, and index 5 reuses 121.
			switch (i % 5)
			{
				case 0 :
					xorValue = 121;
					break;
				case 1 :
					xorValue = 28;
					break;
				case 2 :
					xorValue = 40;
					break;
				case 3 :
					xorValue = 30;
					break;
				default :
					xorValue = 3;
					break;
			}
			chars[i] = (char)(chars[i] ^ xorValue);
			i++;
		}
		while (i < length);
		// The result is interned, so equal entries share one String instance.
		return new String(chars).intern();
	}
}
