/*
 * Boots and runs the application server as one shared instance, either as a standalone process
 * through main or embedded in another process through initStandalone. Both paths load settings,
 * configure log4j, start the server manager and data layer, and then hand two repository pairs to
 * registerServices, which publishes services and starts server plugins. Only main creates an RMI
 * registry, so exportObject does nothing on the embedded path. Most fields are filled once during
 * startup and read later through getters, while several managers are created lazily on first
 * request. Setting keys and messages come from the string table built in the static initializer.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.MessagesResourceBundle;
import com.pritalia.j2db.dataprocessing.Application;
import com.pritalia.j2db.dataprocessing.ClientDataCoordinator;
import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.offline.FirstTimeUse;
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
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.plugins.IServerAccess;
import com.pritalia.j2db.plugins.PluginManager;
import com.pritalia.j2db.scripting.StartupArgumentsScope;
import com.pritalia.j2db.server.cluster.ClusterStatusMonitor;
import com.pritalia.j2db.server.delegate.BatchManager;
import com.pritalia.j2db.server.delegate.BeanManager;
import com.pritalia.j2db.server.delegate.DefaultPluginManager;
import com.pritalia.j2db.server.delegate.DelegatingRepository;
import com.pritalia.j2db.server.delegate.DelegatingTeamRepository;
import com.pritalia.j2db.server.delegate.LafManager;
import com.pritalia.j2db.server.delegate.ServerConfigChangeListener;
import com.pritalia.j2db.server.persist.DatabaseRepository;
import com.pritalia.j2db.server.persist.DatabaseServer;
import com.pritalia.j2db.server.persist.ServerManager;
import com.pritalia.j2db.server.xmlimport.SolutionXmlExporter;
import com.pritalia.j2db.server.xmlimport.XmlImportFactory;
import com.pritalia.j2db.server.dataprocessing.UserManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Internalize;
import com.pritalia.j2db.util.LocalhostRMIRegistry;
import com.pritalia.j2db.util.Log4JHTMLTableLayout;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.SecuritySupport;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.SlidingWindowAppender;
import com.pritalia.j2db.util.Text;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.VersionCheck;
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
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.Security;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * Holds the running server's shared state; main or initStandalone stores the one instance in
 * ApplicationServerSingleton, and getInstance casts it back.
 */
public class ApplicationServer implements IApplicationServerSingleton
{
	// server exit codes
	public static final int EXIT_STOP = 0;
	/**
	 * Exit codes passed to shutDown(int) and from there to System.exit; main uses EXIT_ERROR when
	 * the cluster status exceeds the licensed node count.
	 */
	public static final int EXIT_ERROR = 1;
	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	public static final int EXIT_RESTART = 99;

	/**
	 * Filled by the static initializer from encoded literals, like every string constant in this
	 * class.
	 */
	static final String serverIdKey;
	static final String serverConfigKey;
	/**
	 * Settings key that doNativeStartup reads to decide whether to block until the native startup
	 * command ends.
	 */
	public static final String WAIT_FOR_NATIVE_STARTUP;

	/**
	 * Stays null unless initRegistry creates it; exportObject and the registry bind in
	 * registerServices skip their work while it is null.
	 */
	private Registry registry;
	/**
	 * Starts at the standard RMI port, but initRegistry overwrites it with the setting and raises
	 * it by one after each failed creation attempt.
	 */
	private int rmiPort = 1099;
	/**
	 * Records every service passed to registerService by name; a later call with the same name
	 * replaces the earlier entry.
	 */
	private final Map<String, Remote> boundServices = new HashMap<String, Remote>();
	private ClientDataCoordinator dataServer;
	private Application clientHost;
	private BatchManager batchManager;
	private ServerManager serverManager;
	private ClusterStatusMonitor clusterStatusMonitor;
	/**
	 * Set by registerServices; getLocalRepository, getTeamRepository and
	 * loadAllSolutionsCompletelyInMem dereference it, so they must not run before that call.
	 */
	private RepositoryPair repositories;
	private IDeveloperRepository developerRepository;
	/**
	 * Single-thread pool created near the end of both start paths; shutDown(int) stops it together
	 * with executor.
	 */
	private ScheduledThreadPoolExecutor maintenanceExecutor; // thread pools
	/**
	 * The fetch pool handed to registerServices and exposed through getExecutor.
	 */
	private ScheduledExecutorService executor;
	private IDebugClientHandler debugClientHandler;

	// startup modes
	private boolean teamStartup = false;
	/**
	 * Set true by main just before the registry is created and false by initStandalone; volatile
	 * so other threads see the value once startup has set it.
	 */
	private volatile boolean serverStartup = false;
	private boolean autoUpdateStartup = false;
	private boolean developerStartup = false;

	private final long startTime = System.currentTimeMillis();
	private String clientId;
	private IUserManager userManager;

	private IRMIServerSocketFactoryFactory socketFactoryFactory;
	private IWebClientSessionFactory webClientSessionFactory;
	/**
	 * -1 means not yet known; getWebServerPort fills it lazily from the web server once the marker
	 * file is found.
	 */
	private volatile int webServerPort = -1;
	/**
	 * Filled lazily from a system property or by loadSettings; getWebServerPort and
	 * setWebServerPort build their marker file path from it, so it must be set before they run.
	 */
	private volatile String serverDirectory;
	private IServerAccess serverAccess;
	/**
	 * Static and true only while initStandalone is running; its finally block clears it under the
	 * class monitor.
	 */
	private static boolean starting = false;

	// service managers
	private final AtomicBoolean settingsLoaded = new AtomicBoolean(false);
	private LafManager lafManager;
	private BeanManager beanManager;
	private PluginManager pluginManager;
	/**
	 * Created by the first registerWebService call, so getWebServices returns null until a servlet
	 * has been registered.
	 */
	private Map<String, HttpServlet> webServices;

	public static String CONFIG_SERVLET_APPENDER_NAME;
	public static String LogDir;

	private static final String[] strings;

	/**
	 * Builds the string table before any method runs: each literal passes through toXorChars and
	 * then decodeXorString, and slots 0 to 109 hold the keys, defaults and messages used across
	 * this class.
	 */
	static
	{
		String[] decoded = new String[110];
		serverIdKey = decodeXorString(toXorChars(""));
		WAIT_FOR_NATIVE_STARTUP = decodeXorString(toXorChars(""));
		serverConfigKey = decodeXorString(toXorChars(""));
		decoded[0] = decodeXorString(toXorChars(""));
		decoded[1] = decodeXorString(toXorChars(""));
		decoded[2] = decodeXorString(toXorChars(""));
		decoded[3] = decodeXorString(toXorChars(""));
		decoded[4] = decodeXorString(toXorChars(""));
		decoded[5] = decodeXorString(toXorChars(""));
		decoded[6] = decodeXorString(toXorChars(""));
		decoded[7] = decodeXorString(toXorChars(""));
		decoded[8] = decodeXorString(toXorChars(""));
		decoded[9] = decodeXorString(toXorChars(""));
		decoded[10] = decodeXorString(toXorChars(""));
		decoded[11] = decodeXorString(toXorChars(""));
		decoded[12] = decodeXorString(toXorChars(""));
		decoded[13] = decodeXorString(toXorChars(""));
		decoded[14] = decodeXorString(toXorChars(""));
		decoded[15] = decodeXorString(toXorChars(""));
		decoded[16] = decodeXorString(toXorChars(""));
		decoded[17] = decodeXorString(toXorChars(""));
		decoded[18] = decodeXorString(toXorChars(""));
		decoded[19] = decodeXorString(toXorChars(""));
		decoded[20] = decodeXorString(toXorChars(""));
		decoded[21] = decodeXorString(toXorChars(""));
		decoded[22] = decodeXorString(toXorChars(""));
		decoded[23] = decodeXorString(toXorChars(""));
		decoded[24] = decodeXorString(toXorChars(""));
		decoded[25] = decodeXorString(toXorChars(""));
		decoded[26] = decodeXorString(toXorChars(""));
		decoded[27] = decodeXorString(toXorChars(""));
		decoded[28] = decodeXorString(toXorChars(""));
		decoded[29] = decodeXorString(toXorChars(""));
		decoded[30] = decodeXorString(toXorChars(""));
		decoded[31] = decodeXorString(toXorChars(""));
		decoded[32] = decodeXorString(toXorChars(""));
		decoded[33] = decodeXorString(toXorChars(""));
		decoded[34] = decodeXorString(toXorChars(""));
		decoded[35] = decodeXorString(toXorChars(""));
		decoded[36] = decodeXorString(toXorChars(""));
		decoded[37] = decodeXorString(toXorChars(""));
		decoded[38] = decodeXorString(toXorChars(""));
		decoded[39] = decodeXorString(toXorChars(""));
		decoded[40] = decodeXorString(toXorChars(""));
		decoded[41] = decodeXorString(toXorChars(""));
		decoded[42] = decodeXorString(toXorChars(""));
		decoded[43] = decodeXorString(toXorChars(""));
		decoded[44] = decodeXorString(toXorChars(""));
		decoded[45] = decodeXorString(toXorChars(""));
		decoded[46] = decodeXorString(toXorChars(""));
		decoded[47] = decodeXorString(toXorChars(""));
		decoded[48] = decodeXorString(toXorChars(""));
		decoded[49] = decodeXorString(toXorChars(""));
		decoded[50] = decodeXorString(toXorChars(""));
		decoded[51] = decodeXorString(toXorChars(""));
		decoded[52] = decodeXorString(toXorChars(""));
		decoded[53] = decodeXorString(toXorChars(""));
		decoded[54] = decodeXorString(toXorChars(""));
		decoded[55] = decodeXorString(toXorChars(""));
		decoded[56] = decodeXorString(toXorChars(""));
		decoded[57] = decodeXorString(toXorChars(""));
		decoded[58] = decodeXorString(toXorChars(""));
		decoded[59] = decodeXorString(toXorChars(""));
		decoded[60] = decodeXorString(toXorChars(""));
		decoded[61] = decodeXorString(toXorChars(""));
		decoded[62] = decodeXorString(toXorChars(""));
		decoded[63] = decodeXorString(toXorChars(""));
		decoded[64] = decodeXorString(toXorChars(""));
		decoded[65] = decodeXorString(toXorChars(""));
		decoded[66] = decodeXorString(toXorChars(""));
		decoded[67] = decodeXorString(toXorChars(""));
		decoded[68] = decodeXorString(toXorChars(""));
		decoded[69] = decodeXorString(toXorChars(""));
		decoded[70] = decodeXorString(toXorChars(""));
		decoded[71] = decodeXorString(toXorChars(""));
		decoded[72] = decodeXorString(toXorChars(""));
		decoded[73] = decodeXorString(toXorChars(""));
		decoded[74] = decodeXorString(toXorChars(""));
		decoded[75] = decodeXorString(toXorChars(""));
		decoded[76] = decodeXorString(toXorChars(""));
		decoded[77] = decodeXorString(toXorChars(""));
		decoded[78] = decodeXorString(toXorChars(""));
		decoded[79] = decodeXorString(toXorChars(""));
		decoded[80] = decodeXorString(toXorChars(""));
		decoded[81] = decodeXorString(toXorChars(""));
		decoded[82] = decodeXorString(toXorChars(""));
		decoded[83] = decodeXorString(toXorChars(""));
		decoded[84] = decodeXorString(toXorChars(""));
		decoded[85] = decodeXorString(toXorChars(""));
		decoded[86] = decodeXorString(toXorChars(""));
		decoded[87] = decodeXorString(toXorChars(""));
		decoded[88] = decodeXorString(toXorChars(""));
		decoded[89] = decodeXorString(toXorChars(""));
		decoded[90] = decodeXorString(toXorChars(""));
		decoded[91] = decodeXorString(toXorChars(""));
		decoded[92] = decodeXorString(toXorChars(""));
		decoded[93] = decodeXorString(toXorChars(""));
		decoded[94] = decodeXorString(toXorChars(""));
		decoded[95] = decodeXorString(toXorChars(""));
		decoded[96] = decodeXorString(toXorChars(""));
		decoded[97] = decodeXorString(toXorChars(""));
		decoded[98] = decodeXorString(toXorChars(""));
		decoded[99] = decodeXorString(toXorChars(""));
		decoded[100] = decodeXorString(toXorChars(""));
		decoded[101] = decodeXorString(toXorChars(""));
		decoded[102] = decodeXorString(toXorChars(""));
		decoded[103] = decodeXorString(toXorChars(""));
		decoded[104] = decodeXorString(toXorChars(""));
		decoded[105] = decodeXorString(toXorChars(""));
		decoded[106] = decodeXorString(toXorChars(""));
		decoded[107] = decodeXorString(toXorChars(""));
		decoded[108] = decodeXorString(toXorChars(""));
		decoded[109] = decodeXorString(toXorChars(""));
		// The local array is published to the final field only after all 110 slots are filled.
		strings = decoded;
		CONFIG_SERVLET_APPENDER_NAME = decodeXorString(toXorChars(""));
		LogDir = decodeXorString(toXorChars(""));
	}

	/**
	 * Private, so instances come only from main or initStandalone, which both register them in
	 * ApplicationServerSingleton.
	 */
	private ApplicationServer()
	{
	}


	public static ApplicationServer getInstance()
	{
		// The cast relies on the singleton holding an ApplicationServer, which is what both start
		// paths store.
		return (ApplicationServer)ApplicationServerSingleton.get();
	}


	/**
	 * Starts the application server as a standalone process.
	 */
	public static void main(String[] args) throws Throwable
	{
		// Registered before any setup so code reached during startup can already find the instance
		// through getInstance.
		ApplicationServer as = new ApplicationServer();
		ApplicationServerSingleton.set(as);
		try
		{
			// Installs a console log4j setup so messages written during startup appear before
			// initLoggingSystem applies the configured one.
			BasicConfigurator.configure();


			// get startup arguments
			if (args.length == 1 && args[0].equalsIgnoreCase(strings[82])) as.autoUpdateStartup = true;

			// set up configuration
			File userFile = new File(System.getProperty(strings[31]), Settings.FILE_NAME);
			// The settings file must exist in the directory named by the system property; without
			// it the process exits with code 1 before anything else starts.
			if (!userFile.exists())
			{
				Debug.error(strings[70]);
				System.exit(1);
			}

			Settings settings = Settings.getInstance();
			// Reads the file into the shared Settings instance that every later step consults.
			settings.loadFromFile(userFile);

			// Stores the server directory under the key initLoggingSystem later reads to resolve
			// the log directory tag, so this must happen before logging is configured.
			settings.put(strings[36], as.getPritaliaApplicationServerDirectory());
			Debug.log(strings[68] + as.getPritaliaApplicationServerDirectory());

			String rootDir = Settings.getInstance().getProperty(strings[74], strings[85]);
			// When the setting is non-empty, a system property is derived from it by appending a
			// fixed suffix.
			if (!"".equals(rootDir) && !"".equals(rootDir))
			{
				System.setProperty(strings[72], rootDir + strings[76]);
			}

			System.setProperty(strings[80], strings[19]);


			// Runs only after the directory entry was stored above, because the log file path is
			// resolved from it.
			initLoggingSystem(Settings.getInstance());


			// start up
			as.serverManager = new ServerManager(settings);
			// The manager is initialised before the repository step, which asks it for the
			// configuration database server.
			as.serverManager.init();

			// The server acts under the local-server client id, which isAuthenticated always
			// accepts and the default authorisation check passes to the user manager.
			as.clientId = ClientDataCoordinator.LOCALSERVER_CLIENT_ID;

			// initialize persist repository
			DatabaseServer configurationServer = as.serverManager.getDatabaseServer();
			DatabaseRepository repository = null;
			try
			{
				// test repository
				repository = configurationServer.getRepository();
				// check for team startup
				if (Utils.getAsBoolean(settings.getProperty(strings[29], strings[19])))
				{
					// Team mode is switched on in the repository and remembered, so the developer
					// pair built below uses its wrapper as team repository.
					repository.enableTeamRepository();
					as.teamStartup = true;
				}
			}
			catch (RepositoryException e)
			{
				// Error codes 204 and 205 take the repository creation path; any other repository
				// error ends the process with code 1.
				if (e.getErrorCode() == 204 || e.getErrorCode() == 205)
				{
					// With the auto-update argument the repository is created and the process
					// exits with code 0 on success or 1 on failure, so normal startup never
					// continues on this path.
					if (as.isAutoUpdateStartup())
					{
						try
						{
							Debug.log(strings[71]);
							System.out.println(strings[71]);
							configurationServer.createRepository();
							Debug.log(strings[75]);
							System.out.println(strings[75]);
						}
						catch (Exception eCreate)
						{
							System.err.println(strings[84] + eCreate);
							Debug.error(strings[86], eCreate);
							System.exit(1);
						}
						System.exit(0);
					}
					else
					{
						// Without the auto-update argument the missing repository is fatal and the
						// process exits with code 1.
						System.err.println(strings[69]);
						Debug.error(strings[69]);
						System.exit(1);
					}
				}
				else
				{
					Debug.error(strings[77] + e);
					Debug.error(strings[83]);
					System.exit(1);
				}
			}

			// initialize some managers...
			LicenseManager.initAsServer(settings);

			// Starts with three core threads; the same executor later runs ServerTask, is passed
			// to the data coordinator and is stored by registerServices.
			ScheduledExecutorService fetchExecutor = new ScheduledThreadPoolExecutor(3);
			((ScheduledThreadPoolExecutor)fetchExecutor).setMaximumPoolSize(30);

			// initialize data level
			as.dataServer = new ClientDataCoordinator(as.serverManager, fetchExecutor, settings, true);
			// The client host wraps the coordinator's client server, and its client registry
			// learns the web port, which stays -1 when the marker file is missing.
			as.clientHost = new Application(as.dataServer.getClientServer(), settings);
			as.clientHost.getClientRegistry().setWebServerPort(as.getWebServerPort());
			as.userManager = new UserManager(as.dataServer);

			// Looked up with a settings value; isRunningInCluster treats the server as clustered
			// whenever this returns a non-null monitor.
			as.clusterStatusMonitor = ClusterStatusMonitor.getStatusMonitor(as.clientHost, Settings.getInstance().getProperty(strings[87]));
			// For example, with a cluster license count of 2 and a status of 3 the limit is logged
			// and shutDown(EXIT_ERROR) ends the JVM; a status of 2 passes.
			if (as.isRunningInCluster() && as.clusterStatusMonitor.getStatus() > LicenseManager.getClusterLicenseCount())
			{
				Debug.error(strings[79] + LicenseManager.getClusterLicenseCount() + strings[73]);
				as.shutDown(ApplicationServer.EXIT_ERROR);
			}

			// register and start server
			as.serverStartup = true;
			// Creates the RMI registry inside this JVM; it has to exist before registerServices so
			// exported objects get the registry's port and socket factories.
			as.initRegistry(true);
			as.webClientSessionFactory = new WebClientSessionFactory();
			fetchExecutor.execute(new ServerTask(as.serverManager));

			// One database repository backs both pairs; the developer pair uses a wrapper, and
			// that wrapper doubles as team repository only in team startup, otherwise null is
			// passed.
			DelegatingTeamRepository delegatingRepository = new DelegatingTeamRepository(repository);
			as.registerServices(new RepositoryPair(repository, repository, as.dataServer, as.clientHost, as.userManager), new RepositoryPair(
				delegatingRepository, as.teamStartup ? delegatingRepository : null, as.dataServer, as.clientHost, as.userManager), fetchExecutor);
			// Runs after registerServices because it reads the repositories field stored there.
			as.loadAllSolutionsCompletelyInMem();
			as.getBatchManager().flushBatches();

			// initialize maintenance tasks system
			as.maintenanceExecutor = new ScheduledThreadPoolExecutor(1);
			// The maintenance task runs once here on the startup thread, after the solutions and
			// batches are in place.
			new HourlyMaintenanceTask().run();

			// register config server changes listener
			as.getServerManager().addServerConfigListener(new ServerConfigChangeListener(as.getServerManager()));

			// The loader is installed only after the data layer and services exist.
			MessagesResourceBundle.setApplicationServerLoader(new ApplicationServerLoader(as));
			initializeInternalizer(settings);

			Security.setProperty(strings[81], strings[78]);

			// The web server starts last, once every service has been exported.
			as.startWebServer();

		}
		catch (Throwable e)
		{
			// Removes the partly built instance from the singleton before rethrowing the failure
			// to the caller.
			ApplicationServerSingleton.clear();
			throw e;
		}

	}

	/**
	 * Migrates a retired setting and then sizes the Internalize cache from the settings; the size
	 * setting is written with the default from strings[2] when absent, and its parsed value
	 * becomes the maximum.
	 */
	private static void initializeInternalizer(Settings settings)
	{
		String obsoleteProperty = settings.getProperty(strings[0]);// this property is no longer used, remove it
		if (obsoleteProperty != null)
		{
			// When the retired key holds the value in strings[1], the size setting is set to an
			// empty string before the old key is removed.
			if (obsoleteProperty.equals(strings[1]))
			{
				settings.setProperty(strings[3], "");
			}
			settings.remove(strings[0]);
			try
			{
				// A failed save is ignored; the in-memory settings already reflect the migration.
				settings.save();
			}
			catch (Exception e)
			{
			}
		}
		if (!settings.containsKey(strings[3]))
		{
			settings.setProperty(strings[3], strings[2]);
		}
		Internalize.setMaxSize(Utils.getAsInteger(settings.getProperty(strings[3], strings[2])));
	}

	/**
	 * Sends an alert through a locally registered service, but only when an alert address is
	 * configured, the data server exists and the user count is near the licensed maximum.
	 */
	private void alertNearUserLimit()
	{
		String clientAlertAddress = Settings.getInstance().getProperty(strings[10]);
		// The threshold is ceil(|max * 0.9|): with a maximum of 50 it is 45, so 46 users give
		// nearLimit 1 and 45 users give 0.
		int nearLimit = clientHost.getCurrentUserCount() > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * .9)) ? 1 : 0;
		if (clientAlertAddress != null && dataServer != null && nearLimit == 1)
		{
			// The service is reached through the local RMI registry; when nothing is bound under
			// that name no alert is sent.
			Remote r = LocalhostRMIRegistry.getService(strings[15]);
			if (r != null)
			{
				try
				{
					String errorId = System.getProperty(strings[12]);

					Method errorMethod = null;
					// The target method is found by name through reflection, taking the first
					// public method that matches; any failure while building or sending the
					// message, including no match, reaches the catch and is logged.
					Method[] m = r.getClass().getMethods();
					for (Method element : m)
					{
						if (strings[6].equals(element.getName()))
						{
							errorMethod = element;
							break;
						}
					}
					// The title uses the text after the first '@'; without an '@', indexOf gives
					// -1, so the whole address is used.
					String title = clientAlertAddress.substring(clientAlertAddress.indexOf('@') + 1);
					title = strings[17] + title + '>';
					int userCount = clientHost.getCurrentUserCount();
					int max = LicenseManager.getMaxUserCount();
					// Percentage rounded up: 46 users of 50 gives ceil(92.0) = 92, and 47 of 50
					// gives 94.
					int mgeperc = (int)Math.ceil(userCount * 100.0 / (int)Math.ceil(Math.abs(max)));
					StringBuilder txt = new StringBuilder(400);
					txt.append(strings[13]);
					txt.append(errorId != null ? "(" + errorId + ")" : "");
					txt.append('\n');
					txt.append(strings[11]);
					// Host name and address are looked up from the local machine on every alert.
					txt.append(InetAddress.getLocalHost().getHostName());
					txt.append('(');
					txt.append(InetAddress.getLocalHost().getHostAddress());
					txt.append(')');
					txt.append(strings[16]);
					txt.append(mgeperc);
					txt.append(strings[18]);
					txt.append(userCount);
					txt.append(strings[14]);
					txt.append(LicenseManager.getMaxUserCount());
					txt.append(strings[4]);
					txt.append(strings[9]);
					txt.append(strings[5]);
					txt.append(strings[7]);
					// The invocation passes eight arguments, the last four null, so the matched
					// method must take exactly that many.
					errorMethod.invoke(r, new Object[] { clientAlertAddress, title, strings[8], txt.toString(), null, null, null, null });
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
	}

	/**
	 * Walks every root object of type 43 in the local repository, loads each active solution and
	 * reads every media item before calling makeBlobPermanent on it. A failure on one solution is
	 * logged with its name and the loop continues; a failure while listing is logged once.
	 */
	public void loadAllSolutionsCompletelyInMem()
	{
		try
		{
			IRepository rep = repositories.getRepository();
			RootObjectMetaData[] solutions = rep.getRootObjectMetaDatasForType(43);
			for (RootObjectMetaData solution : solutions)
			{
				try
				{
					Solution solution_db = (Solution)repositories.getRepository().getActiveRootObject(solution.getRootObjectId());
					for (Iterator<Media> it = solution_db.getMedias(false); it.hasNext();)
					{
						Media media_db = it.next();
						// The returned data is discarded; the call is made for its loading effect
						// before the same item is made permanent.
						media_db.getMediaData();
						media_db.makeBlobPermanent();
					}
				}
				catch (Exception e)
				{
					Debug.error(strings[23] + solution.getName() + strings[21], e);
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(strings[22], e);
		}
	}


	public IWebClientSessionFactory getWebClientSessionFactory()
	{
		return webClientSessionFactory;
	}

	/**
	 * Returns the cached directory, reading the system property on first call; when the property
	 * is absent the field stays null and is read again on the next call.
	 */
	public String getPritaliaApplicationServerDirectory()
	{
		if (serverDirectory == null)
		{
			serverDirectory = System.getProperty(strings[31]);
		}
		else return serverDirectory;
		return serverDirectory;
	}

	/**
	 * Returns -1 while the marker file is missing under serverDirectory; each such call repeats
	 * the check and logs again, and once the file exists the port is cached.
	 */
	public int getWebServerPort()
	{
		if (webServerPort == -1)
		{
			if (!new File(serverDirectory, strings[66]).exists())
			{
				Debug.error(strings[67], null);
			}
			else
			{
				webServerPort = WebServer.getHTTPPort();
			}
		}
		return webServerPort;
	}

	/**
	 * Changes the web server's port only when the marker file exists; otherwise it logs and leaves
	 * both the web server and the cached value unchanged.
	 */
	public void setWebServerPort(int port)
	{
		if (!new File(serverDirectory, strings[66]).exists())
		{
			Debug.error(strings[67], null);
		}
		else
		{
			WebServer.setHttpPort(port);
			this.webServerPort = port;
		}
	}

	public boolean isAutoUpdateStartup()
	{
		return autoUpdateStartup;
	}

	public boolean isDeveloperStartup()
	{
		return developerStartup;
	}

	public boolean isTeamStartup()
	{
		return teamStartup;
	}

	public boolean isServerStartup()
	{
		return serverStartup;
	}

	public IServerManagerInternal getServerManager()
	{
		return serverManager;
	}

	public ClusterStatusMonitor getClusterStatusMonitor()
	{
		return clusterStatusMonitor;
	}

	public boolean isRunningInCluster()
	{
		return (clusterStatusMonitor != null);
	}

	/**
	 * Created on first request and reused; main flushes it once after loading the solutions, and
	 * the in-memory import handler receives the same instance.
	 */
	public BatchManager getBatchManager()
	{
		if (batchManager == null)
		{
			batchManager = new BatchManager();
		}
		return batchManager;
	}

	public IUserManager getUserManager()
	{
		return userManager;
	}

	@Deprecated
	public Settings getSettings()
	{
		return Settings.getInstance();
	}

	/**
	 * Reports the port actually bound, which may be above the configured one after retries in
	 * initRegistry.
	 */
	public int getUsedRMIRegistryPort()
	{
		return rmiPort;
	}

	/**
	 * Creates the RMI registry on the configured port, trying up to ten successive ports, and
	 * records the chosen port in the settings. When the registry already exists the creation is
	 * skipped and only the logging and recording run.
	 */
	private void initRegistry(boolean registryInJVM) throws Exception
	{
		Settings properties = Settings.getInstance();
		String property = properties.getProperty(strings[96], "");
		// A non-empty value of this setting is copied into the system property of the same key
		// before the registry is created.
		if (!"".equals(property))
		{
			System.setProperty(strings[96], property);
		}

		// initialize registry
		rmiPort = Utils.getAsInteger(properties.getProperty(strings[94]));
		// Read here and passed to the socket factory constructor as its retry flag.
		boolean tryAnotherport = Utils.getAsBoolean(properties.getProperty(strings[98], strings[19]));
		// A missing or zero port setting falls back to Registry.REGISTRY_PORT, the standard 1099.
		if (rmiPort == 0) rmiPort = Registry.REGISTRY_PORT;

		if (registry == null)
		{
			// In the in-JVM case the socket factory class is loaded by name from the settings,
			// with a default, through the web server's class loader, using a constructor that
			// takes an SSL context, retry flag, port and a further settings string.
			if (registryInJVM)
			{
				try
				{
					String socketFactoryFactoryName = properties.getProperty(strings[99], strings[97]);
					if (socketFactoryFactoryName != null)
					{
						try
						{
							SSLContext ctx = null;
							// An SSL context is built only when this flag setting is true;
							// otherwise null is passed to the constructor.
							if (Utils.getAsBoolean(properties.getProperty(strings[101], strings[1])))
							{
								ctx = SecuritySupport.getSSLContext(properties);
							}
							socketFactoryFactory = (IRMIServerSocketFactoryFactory)Class.forName(
								socketFactoryFactoryName.trim(),
								true,
								WebServer.getCatalinaClassLoader()).getConstructor(
								new Class[] { SSLContext.class, boolean.class, int.class, String.class }).newInstance(
								new Object[] { ctx, Boolean.valueOf(tryAnotherport), Integer.valueOf(rmiPort),
									properties.getProperty(strings[100], strings[91]) });
						}
						catch (Exception e)
						{
							// A factory that cannot be created is logged and startup continues.
							Debug.error(strings[92], e);
						}
					}
				}
				catch (Exception e1)
				{
					Debug.trace(e1);
				}
			}

			// try up to 10 successive ports
			boolean success = false;
			// Ten attempts in all: starting at 1099, if ports 1099 to 1108 all fail, rmiPort ends
			// at 1109 and the exception message carries that number.
			int i = 0;
			while (!success && i < 10)
			{
				try
				{
					i++;
					// Uses the factories from socketFactoryFactory, which exportObject also uses,
					// so registry and exported objects share them.
					registry = LocateRegistry.createRegistry(rmiPort, socketFactoryFactory.getClientSocketFactory(), socketFactoryFactory.getServerSocketFactory());
					success = true;
				}
				catch (RemoteException e)
				{
					Debug.error(e);
					success = false;
					rmiPort++;
				}
			}
			if (!success)
			{
				throw new IllegalStateException(strings[95] + rmiPort);
			}
		}

		Debug.log(strings[93] + rmiPort);
		// The final port, possibly raised by retries, is written back to the settings as a string.
		properties.put(strings[90], Integer.toString(rmiPort));
	}


	/**
	 * Publishes the repository services and exports the shared objects; the first pair backs the
	 * local repository service and the repository getters, the second is what developer or remote
	 * clients reach.
	 */
	private void registerServices(RepositoryPair repositories, RepositoryPair developerRepositories, ScheduledExecutorService executor) throws RemoteException
	{
		// Stored first so getLocalRepository works for the mime type registration at the end of
		// this method.
		this.executor = executor;
		this.repositories = repositories;

		LocalhostRMIRegistry.registerService(strings[104], new RepositoryService(this, repositories, null));
		// Developer startup registers only the developer service locally and exports none of the
		// shared objects here.
		if (developerStartup)
		{
			LocalhostRMIRegistry.registerService(strings[107], new DeveloperRepositoryService(this, developerRepositories, null));
		}
		else
		{
			RemoteRepositoryService remote_repository_service = new RemoteRepositoryService(this, developerRepositories, null, null);

			exportObject(dataServer);
			exportObject(clientHost);
			exportObject(userManager);

			// The team repository is exported separately only when present and distinct, since
			// exporting one object twice through UnicastRemoteObject raises an ExportException.
			exportObject(developerRepositories.getRepository());
			if (developerRepositories.getTeamRepository() != null && developerRepositories.getRepository() != developerRepositories.getTeamRepository())
				exportObject(developerRepositories.getTeamRepository());

			exportObject(developerRepositories);
			exportObject(remote_repository_service);

			// Binding happens only when initRegistry created the registry, which only main does.
			if (registry != null)
			{
				registry.rebind(strings[104], remote_repository_service);
			}
		}

		// export the servers
		String[] sandBoxName = serverManager.getServerNames(true, false, false, false);
		// Each server name returned with the first flag true is looked up and exported.
		for (String element : sandBoxName)
		{
			exportObject(serverManager.getServer(element, true, false));
		}
		// Server plugins start after the servers are exported, using the lazily created server
		// access object; an enable listener built on this server is added afterwards.
		getPluginManager().initServerPlugins(getServerAccess());
		serverManager.addEnableListener(new ServerEnableExporter(this));

		try
		{
			// mime types
			File mimes = new File(System.getProperty(strings[31]) + File.separator + strings[102] + File.separator + strings[106] + File.separator + strings[105]);
			// The mime type file is optional; when readable its entries are registered in the
			// local repository, and any failure is logged without stopping startup.
			if (mimes.canRead())
			{
				MimeTypeLoader mmLoader = new MimeTypeLoader();
				((AbstractRepository)getLocalRepository()).registerMimeTypes(mmLoader.load(mimes));
			}
		}
		catch (Exception e)
		{
			Debug.error(strings[103], e);
		}
	}

	/**
	 * This and the two methods below return null until initRegistry has built
	 * socketFactoryFactory, which never happens on the initStandalone path.
	 */
	public String getClientRmiSocketFactoryFactory()
	{
		return (socketFactoryFactory != null ? socketFactoryFactory.getClientSocketFactoryFactoryName() : null);
	}

	public String[] getClientRmiSocketFactoryLibraries()
	{
		return (socketFactoryFactory != null ? socketFactoryFactory.getClientRmiSocketFactoryLibraries() : null);
	}

	public Pair<String, String>[] getClientRmiSocketFactorySettings()
	{
		return (socketFactoryFactory != null ? socketFactoryFactory.getClientRmiSocketFactorySettings() : null);
	}

	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * The map entry is stored even when no registry exists, in which case exportObject does
	 * nothing.
	 */
	public void registerService(String name, Remote remoteService) throws RemoteException
	{
		boundServices.put(name, remoteService);
		exportObject(remoteService);
	}

	/**
	 * Exports on the registry's port with the same socket factories; while registry is null the
	 * call returns without exporting.
	 */
	public void exportObject(Remote service) throws RemoteException
	{
		if (registry != null)
		{
			UnicastRemoteObject.exportObject(service, rmiPort, socketFactoryFactory.getClientSocketFactory(), socketFactoryFactory.getServerSocketFactory());
		}
	}

	/**
	 * The local-server client is always accepted; other clients are checked only when the setting
	 * is true, and then need a client proxy whose info carries a user uid.
	 */
	public boolean isAuthenticated(String clientID)
	{
		boolean authcheckNeeded = !ClientDataCoordinator.LOCALSERVER_CLIENT_ID.equals(clientID) &&
			Boolean.parseBoolean(Settings.getInstance().getProperty(strings[20], strings[19]));
		if (authcheckNeeded)
		{
			ClientProxy p = getClientHost().getClientProxy(clientID);
			return p != null && p.getClientInfo().getUserUid() != null;
		}
		else
		{
			return true;
		}
	}

	public IServerAccess getServerAccess()
	{
		if (serverAccess == null)
		{
			serverAccess = new ServerAccess();
		}
		return serverAccess;
	}

	public void alertClients(String message)
	{
		clientHost.alertClients(message);
	}

	/**
	 * False for a null name or password and for any exception, which is logged; otherwise true
	 * when the user manager returns a match for the server's own client id.
	 */
	public boolean checkDefaultPritaliaAuthorisation(Object userName, Object userPass)
	{
		try
		{
			return (userName != null && userPass != null && getUserManager().checkPasswordForUserName(clientId, userName.toString(), userPass.toString(), false) != null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return false;
	}

	/**
	 * Each stop step has its own try so one failure does not skip the rest; both pools are stopped
	 * with shutdownNow, which interrupts running tasks, and then the JVM exits with the given
	 * code.
	 */
	public void shutDown(int exitCode)
	{
		try
		{
			if (clientHost != null) clientHost.stop();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		try
		{
			if (pluginManager != null) pluginManager.flushCachedItems();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		try
		{
			if (serverManager != null) serverManager.shutDown();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		if (maintenanceExecutor != null) maintenanceExecutor.shutdownNow();
		if (executor != null) executor.shutdownNow();

		System.exit(exitCode);

	}


	public int getNumberOfConnectedClients()
	{
		return clientHost != null ? clientHost.getConnectedClientCount() : 0;
	}

	public void startWebServer() throws Exception
	{
		WebServer.startWebServer();
	}

	/**
	 * Stops the web server and disposes the user manager, nulling the field so a repeat call skips
	 * disposal; unlike shutDown(int) it leaves the JVM running.
	 */
	public void shutDown() throws Exception
	{
		WebServer.stopWebServer();
		if (userManager != null)
		{
			userManager.dispose();
			userManager = null;
		}
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}


	/**
	 * Double-checked: the fast path reads the flag without locking, and the locked path checks
	 * again so only one thread reads the file.
	 */
	public Settings loadSettings()
	{
		Settings settings = Settings.getInstance();
		if (settingsLoaded.get())
		{
			return settings;
		}
		synchronized (settingsLoaded)
		{
			if (settingsLoaded.get())
			{
				return settings;
			}
			// The default sub folder differs on macOS; a system property, when set, replaces the
			// whole derived directory.
			String defaultSubFolder = strings[34];
			if (Utils.isAppleMacOS())
			{
				defaultSubFolder = strings[35];
			}
			serverDirectory = System.getProperty(strings[37], System.getProperty(strings[31]) + defaultSubFolder);
			settings = Settings.getInstance();
			File file = new File(getPritaliaApplicationServerDirectory(), Settings.FILE_NAME);
			try
			{
				// A failed load is logged and the flag is still set, so the defaults stay in use
				// and the file is not read again.
				settings.loadFromFile(file);
			}
			catch (Exception e)
			{
				Debug.log(e);
			}
			settings.put(strings[36], getPritaliaApplicationServerDirectory());
			settingsLoaded.set(true);
			return settings;
		}
	}

	/**
	 * Starts an embedded instance or returns the one already started. If set fails because another
	 * instance holds the singleton, it throws; any Exception during setup clears the singleton and
	 * rethrows, and the finally block always resets starting and wakes threads waiting on the
	 * class monitor.
	 */
	public static IApplicationServerSingleton initStandalone(IRepositoryFactory repositoryFactory, IDebugClientHandler debugHandler,
		IWebClientSessionFactory webClientSessionFactory, IUserManagerFactory userManagerFactory, boolean developerStartup, boolean httpgoodies,
		boolean useTeamStartupSetting, boolean loadSettingsFirst) throws Exception
	{
		if (ApplicationServerSingleton.waitForInstanceStarted())
		{
			return ApplicationServerSingleton.get();
		}
		starting = true;

		ApplicationServer as = new ApplicationServer();
		if (!ApplicationServerSingleton.set(as)) throw new RuntimeException(strings[28]);
		try
		{
			try
			{
				// A failure of the console log4j setup is printed and does not stop startup.
				BasicConfigurator.configure();
			}
			catch (Throwable t)
			{
				System.err.println(t);
			}
			as.developerStartup = developerStartup;
			as.debugClientHandler = debugHandler;
			as.webClientSessionFactory = webClientSessionFactory;

			// Without this flag, whatever the shared Settings instance already holds is used.
			if (loadSettingsFirst)
			{
				as.loadSettings();
			}


			Settings settings = Settings.getInstance();

			// start up
			initLoggingSystem(settings);

			// Thirty core threads, used by native startup, the data coordinator and later stored
			// by registerServices.
			ScheduledThreadPoolExecutor fetchExecutor = new ScheduledThreadPoolExecutor(30);
			// initialize native service
			doNativeStartup(settings, fetchExecutor, as.getPritaliaApplicationServerDirectory());

			as.serverManager = new ServerManager(settings);
			as.serverManager.init();

			as.clientId = ClientDataCoordinator.LOCALSERVER_CLIENT_ID;

			// Both repositories come from the caller's factory rather than from the configuration
			// database.
			IRemoteRepository remoteRepository = repositoryFactory.getRemoteRepository(as.serverManager, settings);
			DatabaseRepository teamDBRepository = null;
			as.developerRepository = repositoryFactory.getDeveloperRepository(as.serverManager, settings);

			// initialize data level
			as.dataServer = new ClientDataCoordinator(as.serverManager, fetchExecutor, settings, false);
			as.clientHost = new Application(as.dataServer.getClientServer(), settings);
			as.clientHost.getClientRegistry().setWebServerPort(as.getWebServerPort());
			// A null factory falls back to the default UserManager.
			as.userManager = userManagerFactory == null ? new UserManager(as.dataServer) : userManagerFactory.createUserManager(as.dataServer);

			as.serverStartup = false;

			MessagesResourceBundle.setApplicationServerLoader(new ApplicationServerLoader(as));
			initializeInternalizer(settings);
			// First-time work runs once per settings: the done flag is set before the sample
			// import, so a failing import is not retried on the next start.
			if (!FirstTimeUse.testIfDoneAlready(settings))
			{
				try
				{
					FirstTimeUse.flagDone(settings);

					DatabaseServer configurationServer = as.serverManager.getDatabaseServer();
					if (configurationServer != null && configurationServer.getConfig().isEnabled())
					{
						DatabaseRepository sampleRepository = null;
						// The sample solution directory lies under the server directory.
						File solutionDir = new File(as.getPritaliaApplicationServerDirectory(), File.separator + strings[30] + File.separator + strings[26]);

						try
						{
							// test repository
							configurationServer.testConnection(Utils.getAsInteger(settings.getProperty(strings[27], "")));

							sampleRepository = configurationServer.getRepository();
						}
						catch (Exception e)
						{
							if (e instanceof RepositoryException)
							{
								// Only error 204 creates a repository here, while main also
								// handles 205; other errors are logged and no samples are
								// imported.
								boolean createRepository = (((RepositoryException)e).getErrorCode() == 204);
								if (createRepository)
								{
									try
									{
										sampleRepository = configurationServer.createRepository();
									}
									catch (Exception ex2)
									{
										Debug.error(ex2);
									}
								}
							}
							else
							{
								Debug.error(e);
							}
						}
						if (sampleRepository != null)
						{
							// Samples are imported only into a repository that was found or newly
							// created.
							FirstTimeUse.importSamples(solutionDir, sampleRepository, as.dataServer);
						}
					}

					// Saved even when no samples were imported, which persists the first-time
					// flag.
					settings.save();
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}

			as.getPluginManager().loadClientPlugins(null);

			// Team mode needs both the caller's permission and the setting; the connection is
			// tested, team support enabled and the setting written back.
			if (useTeamStartupSetting && Utils.getAsBoolean(settings.getProperty(strings[29], strings[19])))
			{
				try
				{
					DatabaseServer configurationServer = as.serverManager.getDatabaseServer();
					if (configurationServer != null && configurationServer.getConfig().isEnabled())
					{
						configurationServer.testConnection(Utils.getAsInteger(settings.getProperty(strings[27], "")));

						DatabaseRepository repository = configurationServer.getRepository();
						if (repository != null)
						{
							repository.enableTeamRepository();
							teamDBRepository = repository;
							as.teamStartup = true;
							settings.setProperty(strings[29], strings[19]);
						}
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
			// Unlike main, the local pair uses the factory's remote repository and the developer
			// pair wraps it; the team wrapper exists only when team startup succeeded.
			as.registerServices(
				new RepositoryPair(remoteRepository, teamDBRepository, as.dataServer, as.clientHost, as.userManager),
				new RepositoryPair(new DelegatingRepository(remoteRepository), teamDBRepository != null ? new DelegatingTeamRepository(teamDBRepository)
					: null, as.dataServer, as.clientHost, as.userManager), fetchExecutor);


			// initialize maintenance tasks system
			as.maintenanceExecutor = new ScheduledThreadPoolExecutor(1);
			// initialize web server
			if (httpgoodies) as.startWebServer();
		}
		catch (Exception e)
		{
			ApplicationServerSingleton.clear();
			throw e;
		}
		finally
		{
			// Synchronizing on the class is required for notifyAll and pairs with any waiter on
			// that monitor.
			synchronized (ApplicationServer.class)
			{
				starting = false;
				ApplicationServer.class.notifyAll();
			}
		}
		return as;
	}

	/**
	 * Returns true if the application server is starting up, false if startup is finished or the application server instance does not even exist yet.
	 * 
	 * @return true if the application server is starting up
	 */
	public boolean isStarting()
	{
		// Reads the static flag set by initStandalone, so it reports whichever instance is being
		// built, not only this one.
		return starting;
	}

	/**
	 * Created on first call with the plugin manager's class loader, so beans load through the same
	 * loader as plugins.
	 */
	public BeanManager getBeanManager()
	{
		if (beanManager == null)
		{
			beanManager = createBeanManager(getPluginManager().getClassLoader());
		}
		return beanManager;
	}


	public BeanManager createBeanManager(ClassLoader cl)
	{
		BeanManager bm = new BeanManager(cl);
		bm.init();
		return bm;
	}


	public LafManager getLafManager()
	{
		if (lafManager == null)
		{
			lafManager = new LafManager();
			lafManager.init();
		}
		return lafManager;
	}


	public PluginManager getPluginManager()
	{
		if (pluginManager == null)
		{
			this.pluginManager = new DefaultPluginManager();
		}
		return pluginManager;
	}

	public ClientDataCoordinator getDataServer()
	{
		return dataServer;
	}

	public Application getClientHost()
	{
		return clientHost;
	}

	/**
	 * Valid only after registerServices has stored repositories.
	 */
	public IRepository getLocalRepository()
	{
		return repositories.getRepository();
	}

	public IDeveloperRepository getDeveloperRepository()
	{
		return developerRepository;
	}

	public ITeamRepository getTeamRepository()
	{
		return repositories.getTeamRepository();
	}

	public Map<String, HttpServlet> getWebServices()
	{
		return webServices;
	}

	/**
	 * A second servlet registered under the same path replaces the first.
	 */
	public void registerWebService(String path, HttpServlet servlet)
	{
		if (webServices == null)
		{
			webServices = new HashMap<String, HttpServlet>();
		}
		webServices.put(path, servlet);
	}

	/**
	 * Returns null when no server of that name exists; the cast requires the found server to be a
	 * DatabaseServer.
	 */
	public DataSource getDataSource(String dbServerName) throws Exception
	{
		DatabaseServer server = (DatabaseServer)serverManager.getServer(dbServerName);
		if (server != null)
		{
			return server.getDataSource();
		}
		return null;
	}

	/**
	 * Returns null until the data coordinator has been created.
	 */
	public Connection getDBServerConnection(String dbServerName, String clientId) throws Exception
	{
		if (dataServer != null)
		{
			return dataServer.getConnection(dbServerName, clientId);
		}
		return null;
	}

	public Object getNextSequence(String dbServerName, String tableName, String columnName) throws Exception
	{
		DatabaseServer server = (DatabaseServer)serverManager.getServer(dbServerName);
		if (server != null)
		{
			return server.getNextSequence(tableName, columnName);
		}
		return null;
	}

	/**
	 * Disabled unless the setting allows it; returns false when disabled, when no solution of that
	 * name exists or on a logged exception, else the coordinator's result.
	 */
	public boolean activateSolutionMethodInClient(String clientid, String solutionName, String methodName, StartupArgumentsScope args)
	{
		boolean allowed = Utils.getAsBoolean(Settings.getInstance().getProperty(strings[88], strings[19]));
		if (allowed)
		{
			try
			{
				// Looks the name up with the same root object type 43 used by
				// loadAllSolutionsCompletelyInMem.
				RootObjectMetaData md = getLocalRepository().getRootObjectMetaData(solutionName, 43);
				if (md == null) return false;
				return dataServer.activateSolutionMethod(clientid, md.getRootObjectId(), methodName, args);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		return false;
	}

	public IDebugClientHandler getDebugClientHandler()
	{
		return debugClientHandler;
	}

	/**
	 * Configures log4j from the given properties, installing a default set first only when no key
	 * starts with the configured prefix.
	 */
	public static void initLoggingSystem(Properties props) throws Exception
	{
		boolean configuratorMissing = true;
		Iterator<Object> itt = props.keySet().iterator();
		// Scanning stops at the first key with the prefix.
		while (configuratorMissing && itt.hasNext())
		{
			Object key = itt.next();
			if (((String)key).startsWith(strings[65])) configuratorMissing = false;
		}
		if (configuratorMissing)
		{
			// The default set defines a SlidingWindowAppender with an HTML table layout under
			// CONFIG_SERVLET_APPENDER_NAME, plus further appender and logger entries.
			props.setProperty(strings[45], strings[1]);

			props.setProperty(strings[51] + CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
			props.setProperty(strings[51] + CONFIG_SERVLET_APPENDER_NAME + strings[38], Log4JHTMLTableLayout.class.getName());
			props.setProperty(strings[51] + CONFIG_SERVLET_APPENDER_NAME + strings[47], strings[52]);
			props.setProperty(strings[51] + CONFIG_SERVLET_APPENDER_NAME + strings[63], strings[49]);
			props.setProperty(strings[60], strings[57]);
			props.setProperty(strings[64], strings[57]);
			props.setProperty(strings[53], strings[48] + CONFIG_SERVLET_APPENDER_NAME);
			props.setProperty(strings[62], strings[43]);
			props.setProperty(strings[59], strings[46]);
			props.setProperty(strings[54], strings[58]);
			props.setProperty(strings[50], strings[41]);
			// The file path keeps LogDir wrapped in doubled tag characters so Text.processTags can
			// resolve it below.
			props.setProperty(strings[40], String.valueOf(Text.TAGCHAR) + Text.TAGCHAR + LogDir + Text.TAGCHAR + Text.TAGCHAR + File.separator +
				strings[56]);
			props.setProperty(strings[61], strings[55]);
			props.setProperty(strings[39], "");
			props.setProperty(strings[42], strings[46]);
			props.setProperty(strings[44], strings[58]);
		}
		// resolve the log dir tags for configuring, then restore the unresolved value
		String s = props.getProperty(strings[40]);
		// The server directory must already be in the properties, as main and loadSettings put it
		// there, for the resolver to build the path.
		String pritaliaApplicationServerDirectory = props.getProperty(strings[36]);
		String logFile = Text.processTags(s, new LogDirTagResolver(pritaliaApplicationServerDirectory));
		props.setProperty(strings[40], logFile);

		PropertyConfigurator.configure(props);

		// Restoring the tagged form keeps the machine-specific path out of the properties if they
		// are saved later.
		props.setProperty(strings[40], s);

		Debug.init();
	}

	public String initLicenseManagerAsDeveloper(Settings settings)
	{
		return LicenseManager.initAsDeveloper(settings);
	}

	/**
	 * Runs an optional native command from the settings with the server directory as working
	 * directory. When the wait setting is true it blocks until the process ends and logs a
	 * non-zero exit value; otherwise ProcessLauncher runs it on the executor and this method
	 * returns at once. Failures are logged, never thrown.
	 */
	public static void doNativeStartup(Properties properties, ScheduledExecutorService executor, String pritaliaApplicationServerDirectory)
	{
		String nativeStartup = properties.getProperty(strings[109]);
		// The wait setting defaults to strings[1] when absent.
		boolean nativeStartupSynchronization = Boolean.parseBoolean(properties.getProperty(WAIT_FOR_NATIVE_STARTUP, strings[1]));
		// A missing or empty command skips the whole step.
		if (nativeStartup != null && nativeStartup.length() != 0)
		{
			String[] envp = getEnvironment(nativeStartup, pritaliaApplicationServerDirectory);
			String[] cmd = getCmd(nativeStartup, pritaliaApplicationServerDirectory);
			if (nativeStartupSynchronization)
			{
				try
				{
					Process p = Runtime.getRuntime().exec(cmd, envp, new File(pritaliaApplicationServerDirectory));
					p.waitFor();
					if (p.exitValue() != 0)
					{
						Debug.log(strings[108] + p.exitValue());
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}

			}
			else
			{
				// run cmd as a child process in a separate thread
				executor.execute(new ProcessLauncher(cmd, envp, pritaliaApplicationServerDirectory));
			}
		}
	}

	public void doNativeShutdown()
	{
		doNativeShutdown(Settings.getInstance(), getPritaliaApplicationServerDirectory());
	}

	/**
	 * Runs the optional shutdown command with the same command and environment parsing as startup;
	 * any exception is logged.
	 */
	public static void doNativeShutdown(Properties appSettings, String pritaliaWorkingDir)
	{
		String nativeShutdown = appSettings.getProperty(strings[33]);
		if (nativeShutdown != null && nativeShutdown.length() != 0)
		{
			String[] envp = getEnvironment(nativeShutdown, pritaliaWorkingDir);
			String[] cmd = getCmd(nativeShutdown, pritaliaWorkingDir);
			try
			{
				Process p = Runtime.getRuntime().exec(cmd, envp, new File(pritaliaWorkingDir));
				if (p.exitValue() != 0)
				{
					Debug.error(strings[32] + p.exitValue());
				}
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	/**
	 * Builds the child environment from the part of the setting after the separator, once the
	 * working-directory placeholder is replaced; returns null when there is no such part, and
	 * Runtime.exec then gives the child this process's environment.
	 */
	private static String[] getEnvironment(String nativeStartup, String pritaliaWorkingDir)
	{
		String cmdAndEnv = Utils.stringReplace(nativeStartup, strings[24], pritaliaWorkingDir);
		String envString = null;
		int envStartIndex = cmdAndEnv.indexOf("");
		if (envStartIndex != -1)
		{
			envString = cmdAndEnv.substring(envStartIndex + 1); // extract envString
		}

		String[] envp = null;
		if (envString != null)
		{
			// With the marker present, each system variable not referenced in marked form is
			// copied, each marked reference is replaced by its value, and the explicit entries are
			// appended after the copies.
			if (envString.contains(strings[89]))
			{
				List<String> modifyableEnvP = new ArrayList<String>();
				Map<String, String> map = System.getenv();
				if (map != null)
				{
					for (String nameKey : map.keySet())
					{
						String value = map.get(nameKey);
						if (!envString.contains(strings[89] + nameKey + strings[89]))
						{
							modifyableEnvP.add(nameKey + "=" + value);
						}
						envString = envString.replace(strings[89] + nameKey + strings[89], value);
					}
					for (String s : envString.split(strings[25]))
					{
						modifyableEnvP.add(s);
					}
					envp = modifyableEnvP.toArray(new String[0]);
				}
			}
			else
			{
				// Without the marker only the explicit entries are passed to the child.
				envp = envString.split(strings[25]);
			}
		}
		return envp;
	}

	/**
	 * Returns the command and its arguments: the text before the environment separator, or all of
	 * it when there is none, split on the same delimiter as the environment entries.
	 */
	private static String[] getCmd(String nativeStartup, String pritaliaWorkingDir)
	{
		String cmdAndEnv = Utils.stringReplace(nativeStartup, strings[24], pritaliaWorkingDir);
		String cmdStr = null;
		String[] cmd = null;
		int envStartIndex = cmdAndEnv.indexOf("");
		if (envStartIndex != -1)
		{
			cmdStr = cmdAndEnv.substring(0, envStartIndex); // extract cmd
		}
		else
		{
			cmdStr = cmdAndEnv;
		}
		cmd = cmdStr.split(strings[25]);
		return cmd;
	}


	public ScheduledExecutorService getExecutor()
	{
		return executor;
	}

	public boolean checkRuntimeLicense(String licenseToCheck, String secret)
	{
		return LicenseManager.checkRuntime(licenseToCheck, secret);
	}

	/**
	 * Reads property 281 from the import info, converts it with the content spec's type for that
	 * element, and passes the result to checkSolutionPassword.
	 */
	public boolean checkSolutionProtection(RootObjectImportInfo info) throws RepositoryException
	{
		IRepository rep = getLocalRepository();
		ContentSpec.Element el = ((AbstractPersistFactory)rep).getContentSpec().getElementByContentID(281);

		RootObjectInfo.PropertyInfo propinfo = (RootObjectInfo.PropertyInfo)info.info.elementInfo.properties.get(new Integer(281));
		String password = (String)((AbstractPersistFactory)rep).convertArgumentStringToObject(el.getTypeID(), propinfo.value);

		return checkSolutionPassword(info, password);
	}

	public boolean checkSolutionPassword(RootObjectImportInfo info, String password)
	{
		String hash = SolutionMetaData.calculateProtectionPasswordHash(info.info.name, info.info.elementInfo.uuid, null);
		return !hash.equals(password);
	}

	public int updateAppServerFromSerclipse(File tempDir, int major, int minor) throws Exception
	{
		return VersionCheck.updateAppServerFromSerclipse(tempDir, major, minor);
	}

	public IXMLImportEngine createXMLImportEngine(File f, AbstractRepository rep, IDataServer dataServer, String clientId,
		IXMLImportUserChannel userChannel) throws RepositoryException
	{
		return XmlImportFactory.getXMLImportEngine(f, rep, dataServer, clientId, userChannel);
	}

	/**
	 * The in-memory handler shares this server's batch manager.
	 */
	public IXMLImportHandlerVersions11AndHigher createXMLInMemoryImportHandler(VersionInfo vi, IDataServer dataServer, String clientId,
		IXMLImportUserChannel userChannel, AbstractRepository rep) throws RepositoryException
	{
		return XmlImportFactory.getXMLInMemoryImportHandler(vi, dataServer, clientId, userChannel, rep, getBatchManager());
	}

	public IXMLExporter createXMLExporter(AbstractRepository rep, IUserManager userMngt, IXMLExportUserChannel userChannel, Properties settings,
		IDataServer dataServer, String clientId, IXMLExportI18NHelper i18nHelper)
	{
		return new SolutionXmlExporter(rep, userMngt, userChannel, settings, dataServer, clientId, i18nHelper);
	}

	/**
	 * Arrays of two or more characters are returned unchanged; a single character is XOR-ed with
	 * 4.
	 */
	private static char[] toXorChars(String s)
	{
		char[] keys = s.toCharArray();
		int length;
		do
		{
			length = keys.length;
			if (length >= 2)
			{
				return keys;
			}
		}
		while (length == 0);
		keys[0] ^= 4;
		return keys;
	}

	/**
	 * Works in place on the given array, cycling through the five keys by position; for example
	 * index 7 uses key 59 because 7 % 5 is 2.
	 */
	private static String decodeXorString(char[] cs)
	{
		char[] keys = cs;
		// xor each char with a repeating sequence of five keys
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 67;
					break;
				case 1 :
					key = 17;
					break;
				case 2 :
					key = 59;
					break;
				case 3 :
					key = 123;
					break;
				default :
					key = 4;
					break;
			}
			keys[i] ^= key;
			i++;
		}
		while (i < keys.length);
		// Interning makes equal results share one String instance.
		return new String(keys).intern();
	}
}
