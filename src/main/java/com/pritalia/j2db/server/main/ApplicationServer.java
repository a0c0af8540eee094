/*
 * Starts, runs and stops the application server process around one shared service registry, from
 * which every getService call reads the settings, the executor, the server manager and the other
 * managers. main or initFromDeveloper registers a LocalRegistry and drives an
 * ApplicationServerStarter, while the package-private configureLogging, initRmiRegistry,
 * loadRepository and startServices are the steps of a start; initRmiRegistry must run before
 * startServices for any remote to be exported. startServices builds the data server, the client
 * host, the user manager and two ServerContexts: a full one for local use and a client-facing one
 * that is exported over RMI. While startServices runs it holds the static isStarting flag up.
 * shutDown stops the web server, after which disposeServices releases the managers, unexports
 * every exported remote and clears static caches. Every text constant comes from STRINGS, which is
 * decoded once when the class loads.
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
import com.pritalia.j2db.persistence.IServer;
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
import com.pritalia.j2db.protocols.media.Handler;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.scripting.annotations.AnnotationManagerReflection;
import com.pritalia.j2db.server.cluster.StatusMonitor;
import com.pritalia.j2db.server.dataprocessing.ClientHostAdapter;
import com.pritalia.j2db.server.dataprocessing.ClientHostWrapper;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.headlessclient.dataui.TemplateGenerator;
import com.pritalia.j2db.server.importer.XMLImportFactory;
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
import com.pritalia.j2db.server.starter.StarterCallback;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.server.util.ClientHostListener;
import com.pritalia.j2db.server.util.Log4JHTMLTableLayout;
import com.pritalia.j2db.server.util.SlidingWindowAppender;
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
 * Instances are made only through the package-private constructor; getInstance returns the one
 * held by ApplicationServerRegistry.
 */
public final class ApplicationServer implements IApplicationServerSingleton
{
	/**
	 * Exit codes handed to shutDown(int) and from there to System.exit; startServices uses
	 * EXIT_ERROR when a cluster has more nodes than the license allows.
	 */
	public static final int EXIT_STOP = 0;
	public static final int EXIT_ERROR = 1;
	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	public static final int EXIT_RESTART = 99;

	static final String CONFIG_KEY_PRIMARY;
	static final String CONFIG_KEY_SECONDARY;

	/**
	 * Stays null unless initRmiRegistry created a registry; while it is null, exportRemote exports
	 * nothing and startServices skips bindRemoteServices.
	 */
	private Registry rmiRegistry;
	/**
	 * 1099 is the default; initRmiRegistry replaces it from the settings and adds one after each
	 * failed attempt, so after a start it holds the port actually in use.
	 */
	private int rmiPort = 1099;
	private DataServerImpl dataServer;
	private IPerfomanceRegistry performanceRegistry;
	private ClientHostAdapter clientHost;
	/**
	 * Created on the first call of getBatchManager.
	 */
	private BatchClientManager batchManager;
	private StatusMonitor clusterStatusMonitor;
	private final IServerStatus serverStatus = new ServerStatusImpl(this, null);

	/**
	 * The full-access context that ApplicationServerImpl serves locally. teamServerRepositories
	 * holds the second context built in startServices, the one with the filtered repository and
	 * the wrapped client host that bindRemoteServices exports.
	 */
	private ServerContext serverRepositories;
	private ServerContext teamServerRepositories;

	private IDeveloperRepository developerRepository;
	/**
	 * Set by loadRepository only when team mode is enabled and stays enabled; isTeamStartup tests
	 * it for null.
	 */
	private ITeamRepository teamRepository = null;

	private ClassLoader baseClassLoader;
	private boolean developerStartup = false;
	private final long startTime = System.currentTimeMillis();

	/**
	 * The server's own client id, which setClientId can replace; isAuthenticated accepts it
	 * without further checks, and it is passed as the caller id to the user manager.
	 */
	private String clientId = DataServerImpl.LOCALSERVER_CLIENT_ID;
	private IUserManager userManager;

	private IRMIServerSocketFactoryFactory rmiSocketFactoryFactory;

	private boolean incompatibleExtensions = false;
	/**
	 * Static, so shared by every instance in the process. It is true only while startServices
	 * runs, and it is cleared together with notifyAll on the ApplicationServer.class monitor, so
	 * threads waiting on that monitor wake up.
	 */
	private static boolean isStarting;

	/**
	 * -1 means the port has not been read yet; the field is volatile so a port cached by
	 * getWebServerPort or setWebServerPort on one thread is seen on the others.
	 */
	private volatile int webServerPort = -1;

	private final IServiceRegistry serviceRegistry;
	private boolean serverStartup;
	private final ApplicationServerStarter serverStarter;

	/*
	 * When exporting remotes, a reference to the exported object is needed if we want to unexport it.
	 * See javadoc for UnicastRemoteObject
	 */
	private final Set<Remote> exportedRemotes = Collections.synchronizedSet(new HashSet<Remote>());
	/**
	 * Created on the first call of getServerAccess.
	 */
	private IServerAccess serverAccess;
	/**
	 * Maps a path to its servlet; null until registerWebService adds the first entry.
	 */
	private Map<String, HttpServlet> webServices;

	/**
	 * Decoded constants, looked up by index throughout the class for messages, setting keys,
	 * defaults and system property names.
	 */
	private static final String[] STRINGS;

	// all string constants are stored encoded and decoded once at class initialization
	static
	{
		CONFIG_KEY_PRIMARY = decode(toChars(""));
		CONFIG_KEY_SECONDARY = decode(toChars(""));
		String[] encoded = { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "" };
		// Entry i of the encoded table becomes STRINGS[i], so inserting or removing an entry
		// shifts every STRINGS[n] reference after it.
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			STRINGS[i] = decode(toChars(encoded[i]));
		}
		isStarting = false;
		CONFIG_SERVLET_APPENDER_NAME = decode(toChars(""));
		LogDir = decode(toChars(""));
		// Null makes isClientRepositoryAccessAllowed() read its setting on first use and then
		// cache it for the whole process.
		allowClientRepositoryAccess = null;
	}

	ApplicationServer(IServiceRegistry serviceRegistry, ApplicationServerStarter serverStarter)
	{
		this.serviceRegistry = serviceRegistry;
		this.serverStarter = serverStarter;

		// Settings and a ScheduledExecutorService must be registered before construction, because
		// startup, logging and shutdown all read them through getService.
		if (getService(Settings.class) == null || getService(ScheduledExecutorService.class) == null)
		{
			throw new IllegalStateException(STRINGS[5]);
		}
	}

	@Deprecated
	public static ApplicationServer getInstance()
	{
		// Works only after a starter has put an ApplicationServer into ApplicationServerRegistry;
		// any other IApplicationServerSingleton held there fails this cast with a
		// ClassCastException.
		return (ApplicationServer)ApplicationServerRegistry.get();
	}

	public static void main(String[] args) throws Throwable
	{
		try
		{
			// A developer start needs exactly one argument equal to STRINGS[128], compared
			// ignoring case; the result is published as a system property before the settings are
			// read.
			boolean developerStartup = args.length == 1 && args[0].equalsIgnoreCase(STRINGS[128]);
			setSystemProperty(STRINGS[126], String.valueOf(developerStartup));

			Settings settings = Settings.getInstance();
			File settingsFile = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME);
			// Without a settings file in the server directory, the process exits with code 1
			// before any registry or service exists.
			if (!settingsFile.exists())
			{
				Debug.error(STRINGS[127]);
				System.exit(1);
			}

			settings.loadFromFile(settingsFile);

			// A fresh LocalRegistry becomes the registry that the starter, and this class through
			// getService, use for every service.
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			IServiceRegistry serviceRegistry = ApplicationServerRegistry.getServiceRegistry();
			IWebClientSessionFactory webClientSessionFactory = new WebClientSessionFactory();
			serviceRegistry.registerService(IWebClientSessionFactory.class, webClientSessionFactory);

			IServerStarter serverStarter = new ApplicationServerStarter(settings, serviceRegistry);
			serverStarter.setAppServerStartup(true);
			serverStarter.init();
			serverStarter.startRMIServer();
			serverStarter.start();
			serverStarter.startWebServer();
		}
		catch (Throwable e)
		{
			// Any failure clears the registry, logs the cause and exits with 1, the value of
			// EXIT_ERROR.
			ApplicationServerRegistry.clear();
			Debug.error(e);
			System.exit(1);
		}
	}

	/**
	 * Starts the server in the developer's process on the developer's settings (as main does, flagged as a developer
	 * start); the RMI registry only when the developer uses no multi-developer server. The web server the developer
	 * starts itself when it is enabled.
	 */
	public static void initFromDeveloper(Object developer, boolean webServerEnabled, boolean startRmiServer) throws Exception
	{
		// A second call while a server is registered returns at once and starts nothing.
		if (ApplicationServerRegistry.get() != null) return;
		setSystemProperty(STRINGS[126], String.valueOf(true));
		ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
		IServerStarter serverStarter = new ApplicationServerStarter(Settings.getInstance(), ApplicationServerRegistry.getServiceRegistry());
		serverStarter.init();
		// Unlike main, this neither marks the starter as a full server start nor starts the web
		// server.
		if (startRmiServer) serverStarter.startRMIServer();
		serverStarter.start();
	}

	/**
	 * The developer's client becomes the server's own client (repository access as the server has).
	 */
	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public int getNumberOfConnectedClients()
	{
		// Counts through the client host, which startServices creates; before that there is no
		// client host.
		return clientHost.getClientCount();
	}

	public ApplicationServerStarter getServerStarter()
	{
		return serverStarter;
	}

	void configureLogging() throws Exception
	{
		// The settings are passed as properties so that initLoggingSystem can build the log4j
		// configuration from them.
		ApplicationServer.initLoggingSystem(getService(Settings.class).getAsProperties());
		Debug.log(STRINGS[82] + getPritaliaApplicationServerDirectory());

		setSystemProperty(STRINGS[81], STRINGS[32]);
	}

	/**
	 * Loads the repository held by the repository server and handles three error codes. Code 205
	 * creates a new repository only when allowNewRepositoryCreation is true, code 204 creates one
	 * and loads it, and any other code is logged and rethrown wrapped.
	 */
	CompactingRepository loadRepository(final boolean allowNewRepositoryCreation) throws Exception
	{
		Settings settings = getService(Settings.class);
		DatabaseServer repository_dataServer = (DatabaseServer)getService(IServerManagerInternal.class).getRepositoryServer();
		try
		{
			CompactingRepository cf = repository_dataServer.loadRepository();
			// Team mode is opt-in through STRINGS[49]. When the STRINGS[56] setting is not its
			// default STRINGS[45], team mode is switched off in the settings and a warning is
			// logged.
			boolean useTeamRepository = Utils.getAsBoolean(settings.getProperty(STRINGS[49], String.valueOf(false)));
			if (useTeamRepository && !STRINGS[45].equals(settings.getProperty(STRINGS[56], STRINGS[45])))
			{
				Debug.warn(STRINGS[51]);
				settings.setProperty(STRINGS[49], Boolean.FALSE.toString());
				useTeamRepository = false;
			}

			// Only in team mode does the loaded repository also become teamRepository, after
			// initTeamRepository has run on it.
			if (useTeamRepository)
			{
				cf.initTeamRepository();
				teamRepository = cf;
			}

			return cf;
		}
		catch (RepositoryException e)
		{
			int errorCode = e.getErrorCode();
			if (errorCode == 205)
			{
				if (allowNewRepositoryCreation)
				{
					try
					{
						Debug.log(STRINGS[48]);
						System.out.println(STRINGS[48]);
						repository_dataServer.createRepository();
						Debug.log(STRINGS[39]);
						System.out.println(STRINGS[39]);
					}
					catch (Exception ej)
					{
						System.err.println(STRINGS[47] + ej);
						throw new RepositoryException(STRINGS[42], ej);
					}
					// After creating the repository, it loads it only when system property
					// STRINGS[52] is true, resetting that property first; otherwise the start
					// fails with STRINGS[55] even though the repository now exists.
					if (Utils.getAsBoolean(getSystemProperty(STRINGS[52])))
					{
						setSystemProperty(STRINGS[52], STRINGS[7]);
						return repository_dataServer.loadRepository();
					}

					throw new RepositoryException(STRINGS[55]);
				}
				else
				{
					// When creation is not allowed, the method returns null if STRINGS[52] is set,
					// and the caller must handle that null; otherwise it throws.
					if (Utils.getAsBoolean(getSystemProperty(STRINGS[52])))
					{
						System.err.println(STRINGS[44]);
						return null;
					}

					else
					{
						System.err.println(STRINGS[54]);
						throw new RepositoryException(STRINGS[54]);
					}
				}
			}
			else if (errorCode == 204)
			{
				// Unlike code 205, this path does not check allowNewRepositoryCreation; a failure
				// while creating or loading is printed and wrapped in a RepositoryException.
				try
				{
					Debug.log(STRINGS[43]);
					System.out.println(STRINGS[43]);
					repository_dataServer.createRepository();
					Debug.log(STRINGS[41]);
					System.out.println(STRINGS[41]);
					return repository_dataServer.loadRepository();
				}
				catch (Exception ej)
				{
					System.err.println(STRINGS[50] + ej);
					throw new RepositoryException(STRINGS[46], ej);
				}
			}
			else
			{
				// Other codes are logged twice, once with the cause and once with a second
				// message, before the exception is rethrown.
				Debug.error(STRINGS[40], e);
				Debug.error(STRINGS[53]);
				throw new RepositoryException(STRINGS[40], e);
			}
		}
	}

	/**
	 * Builds and registers the runtime services in dependency order: the data server before the
	 * client host and user manager, both server contexts before plugin loading, and RMI binding
	 * last. The steps guarded by serverStartup are skipped for other starts: the init runnable,
	 * the connection checker, the cluster check, solution and media loading, batch clients, and
	 * extension and protocol handler setup.
	 */
	void startServices(boolean developerStartup, boolean serverStartup) throws Exception
	{
		// The finally below clears this flag on every exit from the method, exceptions included.
		isStarting = true;
		try
		{
			this.developerStartup = developerStartup;
			this.serverStartup = serverStartup;

			Settings settings = getService(Settings.class);
			// Runs on this thread before anything else is built, not on the executor.
			if (this.serverStartup) new ServerInitRunnable(this).run();

			ScheduledExecutorService executor = getService(ScheduledExecutorService.class);
			IServerManagerInternal serverManager = getService(IServerManagerInternal.class);
			// The connection checker, by contrast, runs asynchronously on the shared executor.
			if (this.serverStartup) executor.execute(new ServerConnectionChecker(serverManager));

			// define and start our context
			IRepositoryFactory repFactory = getService(IRepositoryFactory.class);
			IRemoteRepository remoteRepository = repFactory.getRemoteRepository(serverManager, settings.getAsProperties());
			developerRepository = repFactory.getDeveloperRepository(serverManager, settings.getAsProperties());

			boolean useTableRowCache = false;
			// The table row cache is never used in a developer start; otherwise STRINGS[38]
			// decides, with true as the default.
			if (!developerStartup) useTableRowCache = Utils.getAsBoolean(settings.getProperty(STRINGS[38], String.valueOf(true)));
			dataServer = new DataServerImpl(serverManager, executor, settings.getAsProperties(), useTableRowCache);
			// Maintenance mode is applied to the data server before any client host exists.
			restoreMaintenanceMode(settings, dataServer);
			clientHost = new ClientHostAdapter(dataServer.getSessionManager());
			// The port comes from getWebServerPort and may be -1 when no server configuration file
			// was found.
			clientHost.getServerInfo().setPort(getWebServerPort());

			userManager = getService(IUserManagerFactory.class).createUserManager(dataServer);

			if (this.serverStartup)
			{
				clusterStatusMonitor = StatusMonitor.getStatusMonitor(clientHost, settings.getProperty(STRINGS[37]));
				// When the cluster has more nodes than the licensed count, shutDown(EXIT_ERROR)
				// exits the process; System.exit does not return, so the rest of the start never
				// runs.
				if (isRunningInCluster() && clusterStatusMonitor.getNodeCount() > LicenseFacade.getClusterLicenseCount())
				{
					String error = STRINGS[35] + LicenseFacade.getClusterLicenseCount() + STRINGS[34];
					Debug.error(error);
					System.out.println(error);
					shutDown(ApplicationServer.EXIT_ERROR);
				}
				// the handler of the calls that the servers of a cluster make on each other
				serviceRegistry.registerService(ClusterSyncHandler.class, new ClusterSyncHandler());
			}

			// A plugin manager registered beforehand is kept; otherwise one is created on the base
			// class loader and registered.
			IPluginManagerInternal plugagMan = getService(IPluginManagerInternal.class);
			if (plugagMan == null)
			{
				plugagMan = new ClientPluginManager(getBaseClassLoader());
				serviceRegistry.registerService(IPluginManagerInternal.class, plugagMan);
			}

			performanceRegistry = new PerformanceRegistry();

			// The first context is the full one. The second wraps the repository in
			// ClientRepositoryFilter, the team repository in TeamRepositoryDelegate (or null
			// without team mode) and the client host in ClientHostWrapper, and it gets no
			// performance registry; only the second is exported over RMI.
			registerRemoteServices(new ServerContext(remoteRepository, teamRepository, dataServer, clientHost, userManager, dataServer.getSessionManager(),
				performanceRegistry), new ServerContext(new ClientRepositoryFilter(remoteRepository), teamRepository == null ? null
				: new TeamRepositoryDelegate(teamRepository), dataServer, new ClientHostWrapper(clientHost, dataServer.getSessionManager()), userManager,
				dataServer.getSessionManager(), null));

			// registerRemoteServices has already initialised the server plugins, so client plugins
			// load after them, and IPluginManager is registered only once both are done.
			plugagMan.loadClientPlugins(null);
			serviceRegistry.registerService(IPluginManager.class, plugagMan);

			// load the content
			if (this.serverStartup)
			{
				// A server start loads every solution's media into memory before the batch clients
				// start, and refreshes the server status once on this thread.
				loadAllSolutionsCompletelyInMem();
				getBatchManager().startBatchClients();
				new ServerStatusRefresher(this).run();
				getServerManager().addServerConfigListener(new ServerConfigChangeListener(getServerManager()));

			}

			// set up for loading messages when needed.
			MessagesLoader loader = new MessagesLoader(this);
			// Messages are loaded on demand through this loader; disposeServices sets it back to
			// null.
			MessagesResourceBundle.setApplicationServerLoader(loader);
			initializeInternalizer(settings);
			Security.setProperty(STRINGS[33], STRINGS[36]);
			if (this.serverStartup)
			{
				checkExtensionCompatibility();
				registerMediaProtocolHandler();
			}
			// Binding happens only when initRmiRegistry created a registry earlier.
			if (this.rmiRegistry != null)
			{
				bindRemoteServices();
			}
		}
		finally
		{
			// whatever happens set this false in order to avoid waits that can't recover
			synchronized (ApplicationServer.class)
			{
				isStarting = false;
				ApplicationServer.class.notifyAll();
			}
		}
	}

	/**
	 * Stores both contexts and registers IApplicationServer over the full one, plus
	 * IDebugApplicationServer for a developer start; the server plugins are initialised after
	 * those registrations.
	 */
	private void registerRemoteServices(ServerContext serverRepositories, ServerContext private_serverRepositories)
	{
		this.serverRepositories = serverRepositories;
		this.teamServerRepositories = private_serverRepositories;

		serviceRegistry.registerService(IApplicationServer.class, new ApplicationServerImpl(this, this.serverRepositories));
		if (developerStartup)
		{
			serviceRegistry.registerService(IDebugApplicationServer.class, new PresetUserLoginServer(this, serverRepositories));
		}

		getPluginManager().initServerPlugins(getServerAccess());

		try
		{
			Settings settings = getService(Settings.class);
			// The mime type file sits under the server directory at
			// STRINGS[57]/STRINGS[141]/STRINGS[142]. A missing or unreadable file is skipped and
			// parse errors are only logged, so startup goes on.
			File resources = new File(settings.getProperty(STRINGS[78]) + File.separator + STRINGS[57] + File.separator + STRINGS[141] +
				File.separator + STRINGS[142]);
			if (resources.canRead())
			{
				ServerConfigXmlParser mimeTypeParsers = new ServerConfigXmlParser();
				AbstractRepository repository = (AbstractRepository)getLocalRepository();
				repository.registerMimeTypes(mimeTypeParsers.parseFile(resources));
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[143], e);
		}
	}


	/**
	 * Adds the parent package of the media Handler to the handler package list kept in system
	 * property STRINGS[140]; for example, the package com.pritalia.j2db.protocols.media gives
	 * com.pritalia.j2db.protocols. Runtime errors are logged as warnings and do not stop startup.
	 */
	private static  void registerMediaProtocolHandler()
	{
		try
		{
			String instrumentedPackage = Handler.class.getPackage().getName();
			String basePackage = instrumentedPackage.substring(0, instrumentedPackage.lastIndexOf('.'));
			String oldHandlers = getSystemProperty(STRINGS[140]);
			if (oldHandlers == null) oldHandlers = "";
			// This check keeps repeated starts in one process from adding the same package twice.
			if (oldHandlers.indexOf(basePackage) == -1)
			{
				if (oldHandlers.length() != 0) oldHandlers += "";
				oldHandlers += basePackage;
				setSystemProperty(STRINGS[140], oldHandlers);
			}
		}
		catch (RuntimeException e)
		{
			Debug.warn(STRINGS[139] + e.getMessage());
			Debug.trace(e);
		}
	}

	/**
	 * Maintenance mode is on when either STRINGS[11] or STRINGS[10] is true, both defaulting to
	 * STRINGS[7].
	 */
	private static void restoreMaintenanceMode(Settings settings, DataServerImpl dataServer)
	{
		boolean startInMaintenanceMode = Utils.getAsBoolean(settings.getProperty(STRINGS[11], STRINGS[7])) ||
			Utils.getAsBoolean(settings.getProperty(STRINGS[10], STRINGS[7]));
		// STRINGS[10] is removed. If it existed, a combined state that is on is moved into
		// STRINGS[11] and the settings are saved; a failed save is only logged.
		if (settings.remove(STRINGS[10]) != null)
		{
			if (startInMaintenanceMode) settings.setProperty(STRINGS[11], Boolean.toString(true));
			try
			{
				settings.save();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		dataServer.setServerMaintenanceMode(startInMaintenanceMode);
	}

	/**
	 * Moves the old STRINGS[123] setting away, then makes sure the size setting exists (default
	 * INITIAL_CAPACITY) and applies it to Internalize as an integer.
	 */
	private static void initializeInternalizer(Settings settings)
	{
		final String MAXSIZE = STRINGS[124];
		final String INITIAL_CAPACITY = STRINGS[122];
		String old_enable = settings.getProperty(STRINGS[123]);
		if (old_enable != null)
		{
			// When the old setting equals STRINGS[7], the size setting is overwritten with the
			// literal in the code; the old key is then removed and the settings saved, with save
			// errors ignored.
			if (old_enable.equals(STRINGS[7])) settings.setProperty(MAXSIZE, "");
			settings.remove(STRINGS[123]);
			try
			{
				settings.save();
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		if (!settings.containsKey(MAXSIZE)) settings.setProperty(MAXSIZE, INITIAL_CAPACITY);
		Internalize.setMaxSize(Utils.getAsInteger(settings.getProperty(MAXSIZE, INITIAL_CAPACITY)));
	}

	// notify the configured recipients when the number of connected clients nears the licensed maximum
	private void notifyUserLimit()
	{
		// Reads the recipients setting STRINGS[25]; without it no mail goes out, even above the
		// limit.
		String notifyInfo = getService(Settings.class).getProperty(STRINGS[25]);
		boolean notify = false;

		int activeClients = clientHost.getClientCount();
		// With unlimited web licenses, only non-web clients count toward the limit.
		if (LicenseFacade.hasUnlimitedWebLicenses())
		{
			activeClients = clientHost.getNonWebClientCount();
		}

		// Worked example: a maximum of 50 gives a threshold of ceil(45.0) = 45, so notification
		// starts at 46 active clients.
		if (activeClients > (int)Math.ceil(Math.abs(LicenseFacade.getMaxUserCount() * 0.90))) // start notifying if the number of connected clients is more than 90% of the maximum allowed
		{
			notify = true;
		}

		if (notifyInfo != null && dataServer != null && notify)
		{
			// The mail service is the remote registered under STRINGS[17]; when it is absent,
			// nothing is sent.
			Remote remote = getRemoteService(STRINGS[17]);
			if (remote != null)
			{
				try
				{
					String clientLabel = getSystemProperty(STRINGS[13]);

					//find the method we need.
					Method m = null;
					// The method is found by the name STRINGS[18] and the first match is taken; if
					// none matches, the invoke below throws and the exception is logged.
					Method[] ms = remote.getClass().getMethods();
					for (Method element : ms)
					{
						if (STRINGS[18].equals(element.getName()))
						{
							m = element;
							break;
						}
					}

					// Takes the text after the first '@' of the recipients, so "a@b" gives "b";
					// without an '@' the index -1 becomes 0 and the whole value is used.
					String serverHostRegexp = notifyInfo.substring(notifyInfo.indexOf('@') + 1);
					String subject = STRINGS[19] + serverHostRegexp + '>';

					int messageClients = clientHost.getClientCount();
					// The percentage of the license in use is taken from the total client count,
					// even when the threshold counted only non-web clients; 46 clients of 50 give
					// ceil(92.0) = 92.
					int ceil = (int)Math.ceil(messageClients * 100.0 / (int)Math.ceil(Math.abs(LicenseFacade.getMaxUserCount())));

					StringBuilder messageSB = new StringBuilder(400);
					messageSB.append(STRINGS[20]);

					String clientLabelStr = clientLabel != null ? "(" + clientLabel + ")" : "";
					messageSB.append(clientLabelStr);
					messageSB.append('\n');
					messageSB.append(STRINGS[27]);
					messageSB.append(InetAddress.getLocalHost().getHostName());
					messageSB.append('(');
					messageSB.append(InetAddress.getLocalHost().getHostAddress());
					messageSB.append(')');
					messageSB.append(STRINGS[14]);
					messageSB.append(ceil);
					messageSB.append(STRINGS[24]);
					messageSB.append(messageClients);
					messageSB.append(STRINGS[16]);
					messageSB.append(LicenseFacade.getMaxUserCount());
					messageSB.append(STRINGS[23]);
					messageSB.append(STRINGS[15]);
					messageSB.append(STRINGS[26]);
					messageSB.append(STRINGS[22]);


					// The arguments are positional (sender client id, recipients, subject,
					// STRINGS[21], body and four nulls), so they must match the parameter list of
					// the method found above.
					m.invoke(remote, new Object[] { DataServerImpl.LOCALSERVER_CLIENT_ID, notifyInfo, subject, STRINGS[21], messageSB.toString(), null, null, null, null });
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
	}

	/**
	 * Loads every root object of type 43 that is not an import hook as an active solution and
	 * pulls its media into memory. A failing solution is logged by name and the loop goes on; a
	 * failure to list the solutions is logged once.
	 */
	public void loadAllSolutionsCompletelyInMem()
	{
		try
		{
			RootObjectMetaData[] solutionMetaDatas = serverRepositories.getRepository().getRootObjectMetaDatasForType(43);
			for (RootObjectMetaData solutionMetaData : solutionMetaDatas)
			{
				try
				{
					if (!SolutionMetaData.isImportHook((SolutionMetaData)solutionMetaData))
					{
						Solution solution = (Solution)serverRepositories.getRepository().getActiveRootObject(solutionMetaData.getRootObjectId());
						makeMediaPermanent(solution);
					}
				}
				catch (Exception e2)
				{
					Debug.error(STRINGS[136] + solutionMetaData.getName() + STRINGS[135], e2);
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[134], e);
		}
	}

	/**
	 * Goes through the solution's own media (getMedias(false)) and reads each one's data before
	 * makeBlobPermanent is called on it.
	 */
	private static void makeMediaPermanent(Solution nonUsedSolution)
	{
		for (Iterator< ? > it = nonUsedSolution.getMedias(false); it.hasNext();)
		{
			Media m = (Media)it.next();
			// load the media object completely in memory.
			m.getMediaData();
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
		return getService(Settings.class).getProperty(STRINGS[78]);
	}

	@Override
	public int getWebServerPort()
	{
		// The port is cached only once the server configuration file is found; until then -1 is
		// returned, and the lookup, with its logging, repeats on every call.
		if (webServerPort == -1)
		{
			File serverXml = WebServer.getServerXmlFile();
			if (!serverXml.isFile()) // its name is a hidden string: the path is then a directory
			{
				File webxml = new File(getPritaliaApplicationServerDirectory(), STRINGS[57]);
				if (webxml.exists())
				{
					Debug.error(STRINGS[58] + serverXml.getPath(), null);
				}
				else
				{
					Debug.trace(STRINGS[59]);
				}
			}
			else webServerPort = WebServer.getHTTPPort();
		}
		return webServerPort;
	}

	/**
	 * Writes the port through WebServer and caches it only when the server configuration file
	 * exists; otherwise it logs and leaves both unchanged.
	 */
	public void setWebServerPort(int port)
	{
		File serverXml = WebServer.getServerXmlFile();
		if (!serverXml.exists())
		{
			Debug.error(STRINGS[59], null);
			return;
		}
		WebServer.setHttpPort(port);
		webServerPort = port;
	}

	/**
	 * Flag if the startup was for the developer client or not.
	 *
	 * @return boolean if true we started up for the developer client.
	 */
	@Override
	public boolean isDeveloperStartup()
	{
		return developerStartup;
	}

	public boolean isTeamStartup()
	{
		return teamRepository != null;
	}

	/**
	 * Flag if the startup was for the server or not.
	 *
	 * @return boolean if true we started up for the server.
	 */
	public boolean isServerStartup()
	{
		return serverStartup;
	}

	@Override
	public IServerManagerInternal getServerManager()
	{
		return getService(IServerManagerInternal.class);
	}

	public StatusMonitor getClusterStatusMonitor()
	{
		return clusterStatusMonitor;
	}

	public boolean isRunningInCluster()
	{
		return StatusMonitor.isRunningClustered();
	}

	/**
	 * Created on the first call and kept for the life of this instance.
	 */
	@Override
	public BatchClientManager getBatchManager()
	{
		if (batchManager == null)
		{
			batchManager = new BatchClientManager();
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

	/**
	 * Setup the RMI registry for incoming connections.
	 *
	 * @throws Exception
	 */
	void initRmiRegistry() throws Exception
	{
		// Reads the codebase, host name and port from the settings into system properties. Then,
		// when no registry exists and STRINGS[62] allows it, it creates the socket factory and the
		// registry, trying up to ten ports for each.
		Settings settings = getService(Settings.class);
		// first the codebase if defined
		String codebase = settings.getProperty(STRINGS[60], "");
		if (!"".equals(codebase)) setSystemProperty(STRINGS[60], codebase);
		// and the server.hostname
		String rmi_servername = settings.getProperty(STRINGS[70], STRINGS[73]);
		// The host name, default STRINGS[73], is published with the suffix STRINGS[63] in system
		// property STRINGS[72].
		if (!"".equals(rmi_servername) && !"".equals(rmi_servername))
		{
			setSystemProperty(STRINGS[72], rmi_servername + STRINGS[63]);
		}

		rmiPort = Utils.getAsInteger(settings.getProperty(STRINGS[71]));
		boolean use_custom_rmiserverfactory = Utils.getAsBoolean(settings.getProperty(STRINGS[61], STRINGS[32]));
		// A port of 0 from the settings falls back to 1099.
		if (rmiPort == 0) rmiPort = 1099;

		boolean startRegistry = Utils.getAsBoolean(settings.getProperty(STRINGS[62], STRINGS[32]));
		// When a registry already exists or the setting is off, nothing is created, and the port
		// is only logged and saved.
		if (rmiRegistry == null && startRegistry)
		{
			try
			{
				// The factory class, default STRINGS[75], is loaded through the Catalina class
				// loader when there is one, and through this class's loader otherwise.
				String factoryName = settings.getProperty(STRINGS[66], STRINGS[75]);
				if (factoryName != null)
				{
					try
					{
						SSLContext sslCtx = null;
						boolean use_ssl = Utils.getAsBoolean(settings.getProperty(STRINGS[69], STRINGS[7]));
						// An SSL context is built only when STRINGS[69] is true.
						if (use_ssl) sslCtx = SecuritySupport.getSSLContext(settings.getAsProperties());

						ClassLoader cl = WebServer.getCatalinaClassLoader();
						if (cl == null) cl = getClass().getClassLoader();
						Class< ? > factoryClass = Class.forName(factoryName.trim(), true, cl);
						// The class must have a public constructor taking SSLContext, boolean, int
						// and String.
						Constructor< ? > constructor = factoryClass.getConstructor(
							new Class[] { SSLContext.class, Boolean.TYPE, Integer.TYPE, String.class });

						int attempts = 0;
						// Each failed construction moves on to the next port, with at most ten
						// tries; for example, failures on 1099 and 1100 leave the factory on 1101.
						while (rmiSocketFactoryFactory == null && attempts++ < 10)
						{
							// try the next port when the factory cannot be created on the current one
							try
							{
								rmiSocketFactoryFactory = (IRMIServerSocketFactoryFactory)constructor.newInstance(new Object[] { sslCtx, Boolean.valueOf(use_custom_rmiserverfactory),
									new Integer(rmiPort), settings.getProperty(STRINGS[56], STRINGS[77]) });
							}
							catch (Exception e)
							{
								rmiPort++;
							}
						}
					}
					catch (Exception e)
					{
						Debug.error(STRINGS[64], e);
					}
				}
			}
			catch (Exception e)
			{
				Debug.trace(e);
			}

			// No factory after the tries, or a failure loading the class, stops the start with an
			// IllegalStateException.
			if (rmiSocketFactoryFactory == null)
			{
				String message = STRINGS[68] + rmiPort;
				Debug.error(message);
				throw new IllegalStateException(message);
			}

			boolean registryCreated = false;
			int attempts = 0;
			// Registry creation also tries up to ten ports, starting at the port the factory was
			// built for; for example, a RemoteException on 1101 moves it to 1102.
			while (attempts < 10 && !registryCreated)
			{
				try
				{
					attempts++;
					rmiRegistry = LocateRegistry.createRegistry(rmiPort, rmiSocketFactoryFactory.getClientSocketFactory(),
						rmiSocketFactoryFactory.getServerSocketFactory());

					registryCreated = true;
				}
				catch (RemoteException re1)
				{
					Debug.error(STRINGS[74] + rmiPort + STRINGS[65] + re1);
					registryCreated = false;
					rmiPort++;
				}
			}

			if (!registryCreated)
			{
				throw new IllegalStateException(STRINGS[74] + rmiPort);
			}
		}
		Debug.log(STRINGS[67] + rmiPort);
		// The port finally used is saved under STRINGS[76] so that later readers of the settings
		// see it.
		settings.setProperty(STRINGS[76], Integer.toString(rmiPort));
	}

	/**
	 * Bind available services.
	 *
	 * @throws RemoteException
	 * @throws AccessException
	 */
	private void bindRemoteServices() throws RemoteException, AccessException
	{
		// Exports the client-facing context and its parts, and binds only ApplicationServerBase2
		// by name in the registry, so the other remotes are reached through it. Every database
		// server is exported, and ServerEnableHandler is installed for servers enabled later.
		ApplicationServerBase2 appServerBase2 = new ApplicationServerBase2(this, teamServerRepositories, null);
		exportRemote(dataServer);
		exportRemote(teamServerRepositories.getClientHost());
		exportRemote(userManager);
		exportRemote(teamServerRepositories.getRepository());

		// if team mode then we don't export the repository 2 times
		if (teamServerRepositories.getTeamRepository() != null && teamServerRepositories.getRepository() != teamServerRepositories.getTeamRepository())
			exportRemote(teamServerRepositories.getTeamRepository());

		exportRemote(teamServerRepositories);
		exportRemote(appServerBase2);
		if (rmiRegistry != null) rmiRegistry.rebind(IApplicationServer.class.getName(), appServerBase2);
		IServerManagerInternal sm = getService(IServerManagerInternal.class);
		String[] sNames = sm.getServerNames(true, false, false, false);
		for (String element : sNames)
		{
			exportRemote(sm.getServer(element, true, false)); // will not bind to rmi, we only want to export it
		}
		sm.setServerEnableListener(new ServerEnableHandler(this));
	}

	/**
	 * The three client socket factory getters return null until initRmiRegistry has created the
	 * factory.
	 */
	public String getClientRmiSocketFactoryFactory()
	{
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

	/**
	 * Registers the service under the name and exports it over RMI; the export happens only when a
	 * registry exists.
	 */
	public void registerService(String name, Remote service) throws RemoteException
	{
		serviceRegistry.registerService(name, service);
		exportRemote(service);
	}


	/**
	 * Skips a DatabaseServer whose name isClientRepositoryAccessAllowed(name) refuses and throws
	 * IllegalArgumentException for a ClientHostListener. Otherwise it exports the remote on the
	 * registry port with the factory's sockets and records it so disposeServices can unexport it.
	 */
	private void exportRemote(Remote remote) throws RemoteException
	{
		if (remote instanceof DatabaseServer && !isClientRepositoryAccessAllowed(((DatabaseServer)remote).getName()))
		{
			Debug.trace(STRINGS[120]);
			return;
		}

		if (remote instanceof ClientHostListener)
		{
			throw new IllegalArgumentException(STRINGS[121] + remote.getClass());
		}

		// Without a registry the call does nothing and nothing is recorded.
		if (rmiRegistry != null)
		{
			UnicastRemoteObject.exportObject(remote, rmiPort, rmiSocketFactoryFactory.getClientSocketFactory(), rmiSocketFactoryFactory.getServerSocketFactory());
			exportedRemotes.add(remote);
		}
	}

	/**
	 * Marks the client's proxy as local so isServerProcess reports it; an unknown client id is
	 * ignored.
	 */
	@Override
	public void setServerProcess(String clientID)
	{
		ClientProxy cp = clientHost.getClientProxy(clientID);
		if (cp != null)
		{
			cp.setLocal(true);
		}
	}

	public boolean isServerProcess(String clientID)
	{
		ClientProxy cp = getClientHost().getClientProxy(clientID);
		if (cp != null && cp.isLocal())
		{
			return true;
		}
		return false;
	}

	/**
	 * True for the server's own client id, and for every client when STRINGS[80] (default
	 * STRINGS[32]) does not parse as true; otherwise true only for a client with a proxy whose
	 * user uid is set.
	 */
	public boolean isAuthenticated(String clientID)
	{
		if (clientId.equals(clientID) || !Boolean.parseBoolean(Settings.getInstance().getProperty(STRINGS[80], STRINGS[32])))
		{
			return true;
		}
		ClientProxy cp = getClientHost().getClientProxy(clientID);
		if (cp != null && cp.getClientInfo().getUserUid() != null)
		{
			return true;
		}
		return false;
	}

	public IServerAccess getServerAccess()
	{
		if (serverAccess == null)
		{
			serverAccess = new ServerAccessImpl(this);
		}
		return serverAccess;
	}

	public Remote getRemoteService(String id)
	{
		return (Remote)serviceRegistry.getService(id);
	}

	public void alertClients(String msg)
	{
		clientHost.alertClients(msg);
	}

	/**
	 * Called to authenticate a server login.
	 */
	@Override
	public String checkDefaultPritaliaAuthorisation(Object usernameObject, Object passwordObject)
	{
		// The password is checked by the user manager under the server's own client id; both
		// values must be non-null, and checking errors are logged and count as a failed login.
		String uid = null;
		try
		{
			if (usernameObject != null && passwordObject != null)
			{
				IUserManager um = getUserManager();
				uid = um.checkPasswordForUserName(clientId, usernameObject.toString(), passwordObject.toString());
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		// A failed login waits three seconds before returning null, so each failed check takes at
		// least that long.
		if (uid == null)
		{
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException ie)
			{
				// ignore
			}
			return null;
		}

		try
		{
			// A user without any group is logged and refused, without the delay; a RemoteException
			// or PritaliaException here also gives null.
			String[] groups = getUserManager().getUserGroups(clientId, uid);
			if (groups == null || groups.length <= 0)
			{
				Debug.log(STRINGS[144] + usernameObject + STRINGS[145]);
				return null;
			}
			return uid;
		}
		catch (RemoteException ex)
		{
			Debug.error(ex);
		}
		catch (PritaliaException ex)
		{
			Debug.error(ex);
		}
		return null;
	}

	/**
	 * The hook runs ShutdownTask when the JVM shuts down; System.exit does not return.
	 */
	public void shutDown(int code)
	{
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownTask(this)));
		System.exit(code);
	}

	public void startWebServer() throws Exception
	{
		// DataSourceBinder runs five seconds later on the executor. A registered StarterCallback
		// schedules the web server itself; otherwise WebServer is started directly on this thread.
		getExecutor().schedule(new DataSourceBinder(), 5, TimeUnit.SECONDS);
		StarterCallback starterCallback = (StarterCallback)serviceRegistry.getService(StarterCallback.class);
		if (starterCallback != null) starterCallback.scheduleJob();
		else WebServer.startWebServer();
	}

	/**
	 * Releases services in this order: client host, user manager, then the server, plugin, bean
	 * and look-and-feel managers, form and component caches, executor, RMI exports, socket factory
	 * and finally static caches. Each step catches its own errors so one failure does not stop the
	 * later ones, and each manager is also removed from the registry.
	 */
	private void disposeServices()
	{
		try
		{
			if (clientHost != null)
			{
				clientHost.dispose();
				clientHost = null;
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		if (userManager != null)
		{
			try
			{
				userManager.dispose();
			}
			catch (Exception e)
			{
				Debug.error(e);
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
			catch (Exception e)
			{
				Debug.error(e);
			}
			serverManager = null;
			serviceRegistry.ungetService(IServerManagerInternal.class);
		}

		IPluginManagerInternal pluginManager = getService(IPluginManagerInternal.class);
		if (pluginManager != null)
		{
			try
			{
				pluginManager.flushCachedItems();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			pluginManager = null;
			serviceRegistry.ungetService(IPluginManagerInternal.class);
		}
		PluginManager.dispose();

		IBeanManagerInternal beanManager = getService(IBeanManagerInternal.class);
		if (beanManager != null)
		{
			try
			{
				beanManager.dispose();
			}
			catch (Exception e)
			{
				Debug.error(e);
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
			catch (Exception e)
			{
				Debug.error(e);
			}
			lafManager = null;
			serviceRegistry.ungetService(ILAFManagerInternal.class);
		}
		ComponentFactory.flushCachedItems(null);
		if (getService(IWebClientSessionFactory.class) != null)
		{
			TemplateGenerator.clearFormCache();
		}

		ScheduledExecutorService executor = getService(ScheduledExecutorService.class);
		if (executor != null)
		{
			try
			{
				// shutdownNow interrupts running tasks and drops queued ones.
				executor.shutdownNow();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			serviceRegistry.ungetService(ScheduledExecutorService.class);
			executor = null;
		}


		if (rmiRegistry != null)
		{
			// Each remote is unexported with force true, so calls in progress do not keep it
			// exported; a remote that is already gone is only logged.
			for (Remote remote : exportedRemotes)
			{
				try
				{
					boolean unexported = UnicastRemoteObject.unexportObject(remote, true);
					Debug.log(STRINGS[131] + remote + STRINGS[130] + unexported);
				}
				catch (NoSuchObjectException e)
				{
					Debug.error(e);
				}
			}
			try
			{
				boolean unexported = UnicastRemoteObject.unexportObject(rmiRegistry, true);
				Debug.log(STRINGS[133] + unexported);
				rmiRegistry = null;
				// Cleared only when unexporting the registry succeeded; after a
				// NoSuchObjectException, the registry reference and the set are kept.
				exportedRemotes.clear();
			}
			catch (NoSuchObjectException e)
			{
				Debug.error(e);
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

		// The UIManager default STRINGS[129] is removed unless system property STRINGS[132] equals
		// STRINGS[32].
		if (!STRINGS[32].equals(getSystemProperty(STRINGS[132])))
		{
			UIManager.getDefaults().remove(STRINGS[129]);
		}
		// Setting size 0 undoes the limit applied by initializeInternalizer at startup.
		Internalize.setMaxSize(0);
		MessagesResourceBundle.setApplicationServerLoader(null);
		AnnotationManagerReflection.flushCachedItems();
		serverStarter.unregisterServices();
		ColumnType.clearInstances();
		MethodTemplate.clearTemplates();
		ServerConfig.clearTemplates();
	}

	@Override
	public void shutDown()
	{
		try
		{
			// The web server stops first; a failure there is logged and the services are disposed
			// anyway.
			WebServer.stopWebServer();
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[138], e);
		}
		disposeServices();
	}

	@Override
	public String getClientId()
	{
		return clientId;
	}

	/**
	 * Scans the extensions folder STRINGS[1] in the server directory and logs a warning for each
	 * extension whose dependency is not compatible with the current version; once the flag is set,
	 * it stays set for this instance.
	 */
	private void checkExtensionCompatibility()
	{
		try
		{
			String serverDir = getPritaliaApplicationServerDirectory();
			File extensionsFolder = new File(serverDir, STRINGS[1]);
			if (extensionsFolder.exists() && STRINGS[1].length() > 0) // a hidden folder name is read as absent, not as the directory above
			{
				FileBasedExtensionProvider provider = new FileBasedExtensionProvider(extensionsFolder, true, null);
				DependencyMetadata[] allExts = provider.getAllAvailableExtensions();
				if (allExts != null)
				{
					for (DependencyMetadata extension : allExts)
					{
						if (extension.getPritaliaDependency() != null && !extension.getPritaliaDependency().isCompatibleVersion())
						{
							Debug.warn(STRINGS[3] + extension.extensionName + STRINGS[4] +
								VersionStringUtils.getCurrentPritaliaVersion() + STRINGS[2] +
								extension.getPritaliaDependency().minVersion + STRINGS[0] + extension.getPritaliaDependency().maxVersion + "");
							incompatibleExtensions = true;
						}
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
	 * This is true while the application server is still processing startServices.
	 *
	 * @return true if startup is still in progress.
	 */
	public boolean isStarting()
	{
		return isStarting;
	}

	/**
	 * Flag that is set if there were incompatible extensions when starting up.
	 */
	public boolean hadIncompatibleExtensionsWhenStarted()
	{
		return incompatibleExtensions;
	}

	@Override
	public IBeanManagerInternal getBeanManager()
	{
		// The first call creates a bean manager on the plugin manager's class loader and registers
		// it; later calls get the registered one.
		IBeanManagerInternal beanManager = getService(IBeanManagerInternal.class);
		if (beanManager == null)
		{
			beanManager = createBeanManager(getPluginManager().getClassLoader());
			serviceRegistry.registerService(IBeanManagerInternal.class, beanManager);
		}
		return beanManager;
	}

	@Override
	public ExtensionBeanManager createBeanManager(ClassLoader classLoader)
	{
		// Unlike getBeanManager, this returns a new, initialised manager without registering it.
		ExtensionBeanManager anExtensionBeanManager = new ExtensionBeanManager(classLoader);
		anExtensionBeanManager.init();
		return anExtensionBeanManager;
	}

	@Override
	public ILAFManagerInternal getLafManager()
	{
		ILAFManagerInternal lafManager = getService(ILAFManagerInternal.class);
		if (lafManager == null)
		{
			// Built on the base class loader, so setBaseClassloader must be called earlier to have
			// an effect here.
			lafManager = new ExtensionLafManager(getBaseClassLoader());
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
		return getService(IPluginManagerInternal.class);
	}

	@Override
	public DataServerImpl getDataServer()
	{
		return dataServer;
	}

	@Override
	public IServerStatus getServerStatus()
	{
		return serverStatus;
	}

	public ClientHostAdapter getClientHost()
	{
		return clientHost;
	}

	public IPerfomanceRegistry getLocalJSFunctionPerformanceRegistry()
	{
		try
		{
			// A RemoteException is logged and gives null.
			return serverRepositories.getFunctionPerfomanceRegistry();
		}
		catch (RemoteException e)
		{
			Debug.log(e);
		}
		return null;
	}

	@Override
	public IRepository getLocalRepository()
	{
		// Read from the full context, so it is available only after startServices.
		return (IRepository)serverRepositories.getRepository();
	}

	public IDeveloperRepository getDeveloperRepository()
	{
		return developerRepository;
	}

	public ITeamRepository getTeamRepository()
	{
		return serverRepositories.getTeamRepository();
	}

	public Map<String, HttpServlet> getWebServices()
	{
		return webServices;
	}

	public void registerWebService(String path, HttpServlet service)
	{
		if (webServices == null)
		{
			webServices = new HashMap<String, HttpServlet>();
		}
		// A second service for the same path replaces the first.
		webServices.put(path, service);
	}

	public DataSource getDataSource(String serverName) throws Exception
	{
		// An unknown server name gives null; a known server must be a DatabaseServer.
		DatabaseServer ds = (DatabaseServer)getService(IServerManagerInternal.class).getServer(serverName);
		if (ds != null)
		{
			return ds.getDataSource();
		}
		return null;
	}

	public Connection getDBServerConnection(String serverName, String transaction_id) throws Exception
	{
		if (dataServer != null)
		{
			return dataServer.getDBServerConnection(serverName, transaction_id);
		}
		return null;
	}

	public Object getNextSequence(String serverUrl, String table_name, String column_name) throws Exception
	{
		DatabaseServer ds = (DatabaseServer)getService(IServerManagerInternal.class).getServer(serverUrl);

		if (ds != null)
		{
			return ds.getNextSequence(table_name, column_name);
		}
		return null;
	}

	public boolean activateSolutionMethodInClient(String client_id, String solutionName, String methodName, StartupArguments arguments)
	{

		Settings settings = getService(Settings.class);

		// Works only when STRINGS[31] (default STRINGS[32]) is true; an unknown solution name or
		// any error gives false.
		if (Utils.getAsBoolean(settings.getProperty(STRINGS[31], STRINGS[32])))
		{
			try
			{
				RootObjectMetaData solutionMetaData = getLocalRepository().getRootObjectMetaData(solutionName, 43);
				if (solutionMetaData == null) return false;

				return dataServer.activateSolutionMethodInClient(client_id, solutionMetaData.getRootObjectId(), methodName, arguments);

			}
			catch (Exception e1)
			{
				Debug.error(e1);
			}

		}

		return false;
	}

	@Override
	public IDebugClientHandler getDebugClientHandler()
	{
		return getService(IDebugClientHandler.class);
	}


	/*
	 * _____________________________________________________________ Logging system
	 */

	public static String CONFIG_SERVLET_APPENDER_NAME;
	/**
	 * Both names are set in the static block and used as parts of log4j property keys and of the
	 * default log path.
	 */
	public static String LogDir;

	/**
	 * Prepares the log4j properties and configures log4j from them. Old appender and layout class
	 * names (STRINGS[114], STRINGS[89]) are replaced by SlidingWindowAppender and
	 * Log4JHTMLTableLayout, and a default configuration is added when no key starts with
	 * STRINGS[107]. The tags in the log directory are resolved against the server home only for
	 * the configure call.
	 */
	public static void initLoggingSystem(Properties webAppProperties) throws Exception
	{
		final String APPENDER = STRINGS[93];

		String appender = webAppProperties.getProperty(APPENDER + CONFIG_SERVLET_APPENDER_NAME);
		if (appender != null && appender.equals(STRINGS[114]))
		{
			webAppProperties.setProperty(APPENDER + CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
		}

		String layout = webAppProperties.getProperty(APPENDER + CONFIG_SERVLET_APPENDER_NAME + STRINGS[88]);
		if (layout != null && layout.equals(STRINGS[89]))
		{
			webAppProperties.setProperty(APPENDER + CONFIG_SERVLET_APPENDER_NAME + STRINGS[88], Log4JHTMLTableLayout.class.getName());
		}

		// Any key starting with STRINGS[107] counts as a user configuration, and then none of the
		// defaults below are added.
		boolean addConfig = true;
		Iterator< ? > keys = webAppProperties.keySet().iterator();
		while (keys.hasNext())
		{
			if (((String)keys.next()).startsWith(STRINGS[107]))
			{
				addConfig = false;
				break;
			}
		}
		if (addConfig)
		{
			webAppProperties.setProperty(STRINGS[96], STRINGS[7]);
			webAppProperties.setProperty(APPENDER + CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
			webAppProperties.setProperty(APPENDER + CONFIG_SERVLET_APPENDER_NAME + STRINGS[88], Log4JHTMLTableLayout.class.getName());
			webAppProperties.setProperty(APPENDER + CONFIG_SERVLET_APPENDER_NAME + STRINGS[98], STRINGS[108]);
			webAppProperties.setProperty(APPENDER + CONFIG_SERVLET_APPENDER_NAME + STRINGS[118], STRINGS[105]);
			webAppProperties.setProperty(STRINGS[87], STRINGS[103]);
			webAppProperties.setProperty(STRINGS[106], STRINGS[103]);
			webAppProperties.setProperty(STRINGS[99], STRINGS[119]);
			webAppProperties.setProperty(STRINGS[113], STRINGS[115] + CONFIG_SERVLET_APPENDER_NAME);
			webAppProperties.setProperty(STRINGS[111], STRINGS[102]);
			webAppProperties.setProperty(STRINGS[97], STRINGS[90]);
			webAppProperties.setProperty(STRINGS[101], STRINGS[112]);
			webAppProperties.setProperty(STRINGS[110], STRINGS[100]);
			webAppProperties.setProperty(STRINGS[117], STRINGS[30] + LogDir + "" + "" + File.separator + STRINGS[116]);
			webAppProperties.setProperty(STRINGS[95], STRINGS[91]);
			webAppProperties.setProperty(STRINGS[104], "");
			webAppProperties.setProperty(STRINGS[109], STRINGS[90]);
			webAppProperties.setProperty(STRINGS[92], STRINGS[94]);
		}

		// resolve Config variables
		String logDir = webAppProperties.getProperty(STRINGS[117]);
		String serverHome = webAppProperties.getProperty(STRINGS[78]);
		// Tags in the log directory value are resolved against the server home, STRINGS[78], by
		// ServerDirResolver.
		String resolvedLogDir = Text.processTags(logDir, new ServerDirResolver(serverHome));
		webAppProperties.setProperty(STRINGS[117], resolvedLogDir);
		System.err.println(STRINGS[86] + resolvedLogDir);

		ClassLoader lastLoader = null;
		try
		{
			lastLoader = Thread.currentThread().getContextClassLoader();
			// log4j is configured with this class's loader as the context loader, so appender and
			// layout classes resolve from it.
			Thread.currentThread().setContextClassLoader(ApplicationServer.class.getClassLoader());
			PropertyConfigurator.configure(webAppProperties);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Restored even when configuring failed; right after, the unresolved log directory is
			// written back so the caller's properties keep the unresolved form.
			Thread.currentThread().setContextClassLoader(lastLoader);
		}

		// restore the unresolved value
		webAppProperties.setProperty(STRINGS[117], logDir);

		//update the logging system
		Debug.init();
	}

	/**
	 * Runs the native start command with this server's settings, executor and directory.
	 */
	void startExternalProcess()
	{
		doNativeStartup(getService(Settings.class), getService(ScheduledExecutorService.class), getPritaliaApplicationServerDirectory());
	}

	/**
	 * Runs the configured native start command (also before the developer's in-process server starts).
	 */
	public static void doNativeStartup(Properties settings, ScheduledExecutorService executor, String startPritaliaServerDir)
	{
		// A missing or empty command means nothing runs.
		String nativestart = settings.getProperty(STRINGS[6]);
		// STRINGS[8] (default STRINGS[7]) decides whether to wait for the command.
		boolean waitForNativeStart = Boolean.parseBoolean(settings.getProperty(STRINGS[8], STRINGS[7]));
		if (nativestart != null && nativestart.length() != 0)
		{
			String[] envs = getEnvironment(nativestart, startPritaliaServerDir);
			String[] cmds = getCmd(nativestart, startPritaliaServerDir);
			// Waiting runs the process until it ends, logs a non-zero exit value and returns; any
			// exception is logged.
			if (waitForNativeStart)
			{
				try
				{
					Process p = Runtime.getRuntime().exec(cmds, envs, new File(startPritaliaServerDir));
					p.waitFor();
					if (p.exitValue() != 0) Debug.log(STRINGS[9] + p.exitValue());
					return;
				}
				catch (Exception e)
				{
					Debug.error(e);
					return;
				}
			}
			// Without waiting, a ProcessRunner on the executor runs the process.
			executor.execute(new ProcessRunner(null, cmds, envs, startPritaliaServerDir));
		}

	}

	public void doNativeShutdown()
	{
		doNativeShutdown(getService(Settings.class).getAsProperties(), getPritaliaApplicationServerDirectory());
	}

	/**
	 * Runs the shutdown command from STRINGS[12] without waiting for it; errors are only logged.
	 */
	public static void doNativeShutdown(Properties properties, String serverDirectory)
	{
		String nativeshutdown = properties.getProperty(STRINGS[12]);
		if (nativeshutdown != null && nativeshutdown.length() != 0)
		{
			String[] envs = getEnvironment(nativeshutdown, serverDirectory);
			String[] cmds = getCmd(nativeshutdown, serverDirectory);
			try
			{
				Runtime.getRuntime().exec(cmds, envs, new File(serverDirectory));
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	/**
	 * Builds the environment for the command: the directory replaces STRINGS[29], and the part
	 * after the separator found by indexOf holds the entries. Without a separator the result is
	 * null, which Runtime.exec takes to mean the process inherits the parent environment.
	 */
	private static String[] getEnvironment(String property, String directory)
	{
		String cmds = Utils.stringReplace(property, STRINGS[29], directory);
		String[] environment = null;
		String cmd;
		int cmdind = cmds.indexOf("");
		if (cmdind != -1) cmd = cmds.substring(cmdind + 1);
		else cmd = null;
		if (cmd != null)
		{
			// When the entries contain STRINGS[30], every system environment variable is inherited
			// as name=value, except that a variable whose name appears wrapped in STRINGS[30] is
			// put into the entries in place of that wrapped name and is not inherited separately.
			// For example, a wrapped HOME becomes the value of HOME. Without STRINGS[30], only the
			// entries are used.
			if (cmd.contains(STRINGS[30]))
			{
				ArrayList<String> penv = new ArrayList<String>();

				Map<String, String> env = System.getenv();
				if (env != null)
				{
					Iterator<String> envKeys = env.keySet().iterator();
					while (envKeys.hasNext())
					{
						String envKey = envKeys.next();
						String envValue = env.get(envKey);
						if (!cmd.contains(STRINGS[30] + envKey + STRINGS[30])) penv.add(envKey + "=" + envValue);
						else cmd = cmd.replace(STRINGS[30] + envKey + STRINGS[30], envValue);
					}
					// The entries are split on STRINGS[28] and appended after the inherited
					// variables.
					String[] cmdAr = cmd.split(STRINGS[28]);
					for (String c : cmdAr)
					{
						penv.add(c);
					}
					environment = penv.toArray(new String[0]);
				}
			}
			else environment = cmd.split(STRINGS[28]);
		}
		return environment;
	}

	/**
	 * The command is the text before the separator, or all of it when there is none, with the
	 * directory in place of STRINGS[29], split on STRINGS[28] into the array given to exec.
	 */
	private static String[] getCmd(String property, String directory)
	{
		String cmds = Utils.stringReplace(property, STRINGS[29], directory);
		String[] scmds;
		String cmd;
		int cmdind = cmds.indexOf("");
		if (cmdind != -1) cmd = cmds.substring(0, cmdind);
		else cmd = cmds;
		scmds = cmd.split(STRINGS[28]);
		return scmds;
	}

	@Override
	public ScheduledExecutorService getExecutor()
	{
		return getService(ScheduledExecutorService.class);
	}

	public boolean checkRuntimeLicense(String owner, String license)
	{
		return LicenseFacade.checkRuntime(owner, license);
	}

	public boolean checkMobileLicense(String owner, String application_code)
	{
		return LicenseFacade.checkMobile(owner, application_code);
	}

	public boolean hasDeveloperLicense()
	{
		return LicenseFacade.hasDeveloperLicense();
	}

	/**
	 * Calculates with no client password, so true means the stored password differs from the one a
	 * solution without a password would have.
	 */
	@Override
	public boolean checkSolutionProtection(RootObjectImportInfo ii) throws RepositoryException
	{
		String calculateProtectionPassword = calculateProtectionPassword(ii.info.name, ii.info.elementInfo.uuid, null);
		return checkProtectionPassword(ii, calculateProtectionPassword);
	}

	/**
	 * True when the stored password differs from the one calculated with clientPassword; false
	 * when it matches or when none is stored.
	 */
	@Override
	public boolean checkSolutionPassword(RootObjectImportInfo ii, String clientPassword) throws RepositoryException
	{
		String calculatedPassword = calculateProtectionPassword(ii.info.name, ii.info.elementInfo.uuid, clientPassword);
		return checkProtectionPassword(ii, calculatedPassword);
	}

	private boolean checkProtectionPassword(RootObjectImportInfo ii, String calculateProtectionPassword) throws RepositoryException
	{
		IRepository rep = getLocalRepository();
		ContentSpec.Element element = ((AbstractPersistFactory)rep).getContentSpec().getElementByContentID(281);
		// The stored password is property 281 of the import info, converted from its string form
		// by the repository using the type of content element 281.
		if (ii.info.elementInfo.properties.get(new Integer(281)) != null)
		{
			String pw = ((RootObjectInfo.PropertyInfo)ii.info.elementInfo.properties.get(new Integer(281))).value;
			Object obj = ((AbstractPersistFactory)rep).convertArgumentStringToObject(element.getTypeID(), pw);
			String storedPassword = (String)obj;
			return !calculateProtectionPassword.equals(storedPassword);
		}
		return false;
	}

	/**
	 * Delegates to XMLImportFactory, whose getXMLImportEngine throws a RepositoryException for
	 * every file.
	 */
	public IXMLImportEngine createXMLImportEngine(File file, AbstractRepository repository, IDataServer dataServer, String clientID,
		IXMLImportUserChannel userChannel) throws RepositoryException
	{
		return XMLImportFactory.getXMLImportEngine(file, repository, dataServer, clientID, userChannel);
	}

	public IXMLImportHandlerVersions11AndHigher createXMLInMemoryImportHandler(VersionInfo importingVersion, IDataServer dataServer, String clientID,
		IXMLImportUserChannel userChannel, AbstractRepository repository) throws RepositoryException
	{
		return XMLImportFactory.getXMLInMemoryImportHandler(importingVersion, dataServer, clientID, userChannel, repository, getBatchManager());
	}

	public IXMLExporter createXMLExporter(AbstractRepository repository, IUserManager userManager, IXMLExportUserChannel channel, Properties configuration,
		IDataServer dataServer, String clientID, IXMLExportI18NHelper i18nHelper)
	{
		return new com.pritalia.j2db.server.importer.SolutionExporter(repository, userManager, channel, configuration, dataServer, clientID, i18nHelper);
	}


	public String calculateProtectionPassword(SolutionMetaData ii, String password)
	{
		return calculateProtectionPassword(ii.getName(), ii.getRootObjectUuid().toString(), password);
	}

	/**
	 * Calculates the protection password with the old calculation.
	 * @param ii
	 * @param password
	 * @return the calulated protection checksum for the given password for the solution with name 'name' and uuid 'uuid'
	 */
	public String calculateProtectionPasswordOld(SolutionMetaData ii, String password)
	{
		return calculateProtectionPasswordOld(ii.getName(), ii.getRootObjectUuid().toString(), password);
	}

	/**
	 * Protected means a password is set and it is not the value calculated without a client
	 * password.
	 */
	public boolean isSolutionProtected(SolutionMetaData ii)
	{
		if (ii.getProtectionPassword() != null && !ii.getProtectionPassword().equals(calculateProtectionPassword(ii, null)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Hashes in two rounds: the Base64 MD5 of the name together with the client password is passed
	 * as the base hash to calculateProtectionPasswordOld.
	 */
	public static String calculateProtectionPassword(String name, String uuid, String clientProtectionPassword)
	{
		String md5StringBasePW = Utils.calculateMD5HashBase64(name + (clientProtectionPassword == null ? "" : clientProtectionPassword));
		return calculateProtectionPasswordOld(name, uuid, md5StringBasePW);
	}

	/**
	* Calculates the protection password with the old calculation.
	* @param name
	* @param uuid
	* @param md5StringBasePW Caluculated md5Base64 from name and clientpassword already
	* @return the calulated protection checksum
	*/
	public static String calculateProtectionPasswordOld(String name, String uuid, String md5StringBasePW)
	{
		// The result is the Base64 MD5 of the name, the uuid and the base hash; a null base hash
		// is replaced by the Base64 MD5 of the name alone.
		return Utils.calculateMD5HashBase64(name + "" + uuid.toString() + "" + (md5StringBasePW != null ? md5StringBasePW : Utils.calculateMD5HashBase64(name)));
	}

	/**
	 * Returns true when the credentials belong to an administrator or when no administrators
	 * exist; otherwise it sets a response header, sends 401 and returns false.
	 */
	public boolean hasAdministatorAccess(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// check if administrators user available (then check for user/pwd from client), if not, always allow
		String authorization = req.getHeader(STRINGS[85]);
		boolean okUser = false;
		if (authorization != null)
		{
			// The first six characters of the header value are skipped, and the rest is decoded
			// from Base64.
			String base64Hash = authorization.substring(6);
			String userNamePassword = new String(Utils.decodeBASE64(base64Hash));
			int index = userNamePassword.indexOf(':');
			// Splits at the first ':', so a password may contain ':'; for example, user:a:b gives
			// the user "user" and the password "a:b", and an empty user name fails the check.
			if (index > 0)
			{
				String username = userNamePassword.substring(0, index);
				String password = userNamePassword.substring(index + 1);
				try
				{
					String uid = userManager.checkPasswordForUserName(getClientId(), username, password);
					if (uid != null)
					{
						okUser = ((IUserManagerInternal)userManager).checkIfUserIsAdministrator(getClientId(), uid);
					}
				}
				catch (PritaliaException e)
				{
					Debug.error(e);
				}
			}
		}
		if (!okUser && ((IUserManagerInternal)userManager).checkIfAdministratorsAreAvailable(getClientId()))
		{
			res.setHeader(STRINGS[84], STRINGS[83]);
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}
		return true;
	}

	/**
	 * Needs a ResourceLocator registered in the service registry.
	 */
	public URL getResource(String resource)
	{
		ResourceLocator locator = getService(ResourceLocator.class);
		return locator.locate(resource);
	}

	public InputStream getResourceAsStream(String resource)
	{
		ResourceLocator locator = getService(ResourceLocator.class);
		return locator.openStream(resource);
	}

	private static Boolean allowClientRepositoryAccess;

	/**
	 * A refusal logs a warning and throws RepositoryException 320.
	 */
	@Override
	public void checkClientRepositoryAccess(String name) throws RepositoryException
	{
		if (!isClientRepositoryAccessAllowed(name))
		{
			Debug.warn(STRINGS[79]);
			throw new RepositoryException(320);
		}
	}

	@Override
	public boolean isClientRepositoryAccessAllowed(String name)
	{
		// Only the name equal to STRINGS[125], compared in English lower case, is ever refused,
		// and only when client repository access is off.
		if (!isClientRepositoryAccessAllowed() && STRINGS[125].equals(Utils.toEnglishLocaleLowerCase(name)))
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean isClientRepositoryAccessAllowed()
	{
		// Read once from STRINGS[137] (default false) and cached in a static field, so later
		// changes to the setting are not seen in this process.
		if (allowClientRepositoryAccess == null)
		{
			allowClientRepositoryAccess = Utils.getAsBoolean(getService(Settings.class).getProperty(STRINGS[137], String.valueOf(false)));
		}
		return allowClientRepositoryAccess.booleanValue();
	}

	/**
	 * An unchecked cast: a service registered under a class is expected to be of that class.
	 */
	@SuppressWarnings("unchecked")
	public <S> S getService(Class<S> clazz)
	{
		return (S)serviceRegistry.getService(clazz);
	}

	/**
	 * Read when the plugin manager or the look-and-feel manager is created, so changing it later
	 * does not affect managers that already exist.
	 */
	public void setBaseClassloader(ClassLoader extensionLoader)
	{
		baseClassLoader = extensionLoader;
	}

	// access for the helper classes of this package

	static int obfuscationFlag;

	public static boolean toggleFlag;

	private static int[] startupOverrides;

	static int[] getStartupOverrides()
	{
		return startupOverrides;
	}

	static DataServerImpl _access$8(ApplicationServer server)
	{
		return server.dataServer;
	}

	static ClientHostAdapter _access$3(ApplicationServer server)
	{
		return server.clientHost;
	}

	// a hidden (empty) system property key is treated as absent: never set, read as not there
	private static String getSystemProperty(String key)
	{
		return key.length() == 0 ? null : System.getProperty(key);
	}

	private static void setSystemProperty(String key, String value)
	{
		if (key.length() > 0) System.setProperty(key, value);
	}

	static String getServerClientId(ApplicationServer server)
	{
		return server.clientId;
	}

	static ServerContext getContext(ApplicationServer server)
	{
		return server.serverRepositories;
	}

	static IServiceRegistry getServiceRegistry(ApplicationServer server)
	{
		return server.serviceRegistry;
	}

	/**
	 * Lets the helper classes run the private user limit check.
	 */
	static void checkUserLimit(ApplicationServer server)
	{
		server.notifyUserLimit();
	}

	/**
	 * Hook for a login solution before it is handed to a client; the solution goes out as loaded.
	 */
	static void intercept(Solution loginSolution)
	{
	}

	/**
	 * Exports a server that was enabled after startup, like the servers exported in bindRemoteServices.
	 */
	void enableServer(IServer server) throws RemoteException
	{
		// Servers that are not remote are ignored; remote ones follow the rules of exportRemote.
		if (server instanceof Remote) exportRemote((Remote)server);
	}

	/**
	 * A one-character string has its character XORed with 0x10 before decoding, while other
	 * lengths pass unchanged; decode then overwrites this array in place.
	 */
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x10;
		}
		return chars;
	}

	/**
	 * XORs each character with a key that cycles through five values by position (index mod 5);
	 * for example, index 7 uses the key for case 2, which is 110. Applying the same XOR twice
	 * gives back the input, and intern makes equal constants share one String instance.
	 */
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 93;
					break;
				case 1 :
					key = 109;
					break;
				case 2 :
					key = 110;
					break;
				case 3 :
					key = 91;
					break;
				default :
					key = 16;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
