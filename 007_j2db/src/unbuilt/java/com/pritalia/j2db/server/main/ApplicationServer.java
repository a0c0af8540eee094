/*
 * Boots the application server as a process-wide singleton, either from main as a server process
 * or from initStandalone when embedded in another program, and then acts as the access point other
 * code uses to reach the data server, client registry, user manager, repositories and the plugin,
 * bean and look-and-feel managers. Both start paths load settings, configure logging, build the
 * server manager, data coordinator and client registry, and finish in initServices, which exports
 * remote objects through exportObject. Setting keys and messages come from stringTable, which the
 * static initializer fills before any static method runs. Both shutDown variants release the
 * shared components through disposeServices.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.MessagesResourceBundle;
import com.pritalia.j2db.dataprocessing.ClientDataCoordinator;
import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.dataprocessing.ClientProxyRegistry;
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
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.plugins.IServerAccess;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.dataprocessing.LocalUserManager;
import com.pritalia.j2db.server.importer.SolutionXmlExporter;
import com.pritalia.j2db.server.importer.XMLImportEngineFactory;
import com.pritalia.j2db.server.monitor.StatusMonitor;
import com.pritalia.j2db.server.servermanager.ConfiguredServer;
import com.pritalia.j2db.server.servermanager.ServerManager;
import com.pritalia.j2db.server.servermanager.PritaliaRepositoryDb;
import com.pritalia.j2db.server.shared.ApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IServerStatus;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.util.VersionCheck;
import com.pritalia.j2db.smart.plugins.PluginManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Internalize;
import com.pritalia.j2db.util.LocalhostRMIRegistry;
import com.pritalia.j2db.util.Log4JHTMLTableLayout;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.SecuritySupport;
import com.pritalia.j2db.util.PritaliaScheduledExecutor;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.SlidingWindowAppender;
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

import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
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
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * The primary Pritalia Application Server instance (singleton).
 * 
 */
public class ApplicationServer implements IApplicationServerSingleton
{
	/**
	 * Process exit statuses handed to System.exit; main exits with EXIT_STOP after a successful
	 * automatic repository update and with EXIT_ERROR on the startup failures it checks.
	 */
	public static final int EXIT_STOP = 0;
	public static final int EXIT_ERROR = 1;
	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	public static final int EXIT_RESTART = 99;

	/**
	 * Keys filled by the static initializer; doNativeStartup reads WAIT_FOR_NATIVE_STARTUP to
	 * decide whether to block on the native command.
	 */
	static final String startupPropertyKey;
	static final String clusterPropertyKey;
	public static final String WAIT_FOR_NATIVE_STARTUP;
	/**
	 * Assigned only by initRmiRegistry, which only main calls; while it is null, exportObject does
	 * nothing and initServices binds nothing, which is the case on the initStandalone path.
	 */
	private Registry rmiRegistry;
	/**
	 * initRmiRegistry overwrites this with the configured port (a configured 0 becomes 1099) and
	 * raises it by one for each port that is already taken; exportObject reuses it so remote
	 * objects share the registry's port.
	 */
	private int usedRmiRegistryPort = 1099; // start with default
	/**
	 * Holds each service given to registerService under its name; registering a name again
	 * replaces the map entry.
	 */
	private final Map<String, Remote> registeredServices = new HashMap<String, Remote>();

	private ClientDataCoordinator dataServer;
	private ClientProxyRegistry clientHost;
	private BatchManager batchManager;

	private StatusMonitor clusterStatusMonitor;

	/**
	 * Built together with the instance and handed out unchanged by getServerStatus.
	 */
	private final IServerStatus serverStatus = new ServerStatus(this, null);
	private ServerManager serverManager;
	/**
	 * Smart client access assigned by initServices; getLocalRepository, getTeamRepository and
	 * loadAllSolutionsCompletelyInMem dereference it, so they need initServices to have run first.
	 */
	private ServerAccessImpl repositories;
	private IDeveloperRepository developerRepository;

	/**
	 * Stored by initServices and stopped with shutdownNow in disposeServices.
	 */
	private ScheduledExecutorService executor;

	private IDebugClientHandler debugClientHandler;

	/**
	 * Flag set when the repository database was checked at startup and is in use.
	 */
	private boolean teamStartup = false;

	/**
	 * Flag set when started through main.
	 */
	private volatile boolean serverStartup = false;

	/**
	 * Flag set when started with the auto update argument.
	 */
	private boolean autoUpdateStartup = false;

	/**
	 * Flag set when started standalone from the developer.
	 */
	private boolean developerStartup = false;

	private final long startTime = System.currentTimeMillis();

	private String clientId;
	private IUserManager userManager;
	private IRMIServerSocketFactoryFactory rmiSocketFactoryFactory;
	private IWebClientSessionFactory webClientSessionFactory;

	/**
	 * -1 means the port is not known yet; getWebServerPort repeats the lookup on each call until
	 * one succeeds.
	 */
	private volatile int webServerPort = -1;
	/**
	 * Resolved lazily by the server directory getter and kept once found; getWebServerPort and
	 * setWebServerPort read the field directly, so they see null until that getter has run.
	 */
	private volatile String pritaliaApplicationServerDirectory;
	private IServerAccess serverAccess;
	/**
	 * Static because it covers the window in which initStandalone builds an instance; that method
	 * clears it and notifies the class monitor in its finally block.
	 */
	private static boolean starting = false;
	/**
	 * Guards loadSettings so the settings file is read once; the AtomicBoolean also serves as the
	 * lock object.
	 */
	private final AtomicBoolean settingsLoaded = new AtomicBoolean(false);
	private LafManager lafManager;
	private BeanManager beanManager;
	private PluginManager pluginManager;
	private Map<String, HttpServlet> webServices;

	/**
	 * Appender name used in the default log4j property keys written by initLoggingSystem; LogDir
	 * is the tag name placed in the default log file path.
	 */
	public static String CONFIG_SERVLET_APPENDER_NAME;
	public static String LogDir;
	/**
	 * Decoded texts looked up by index throughout the class; the static initializer fills each of
	 * the 110 slots once.
	 */
	private static final String[] stringTable = new String[110];

	/**
	 * Runs at class initialization, before main or any other static method can read stringTable,
	 * so every lookup sees a filled slot. Each literal passes through toScrambledChars and then
	 * decodeString, which interns the result. The two public names assigned last are needed by
	 * initLoggingSystem.
	 */
	static
	{
		WAIT_FOR_NATIVE_STARTUP = decodeString(toScrambledChars("")); //$NON-NLS-1$
		clusterPropertyKey = decodeString(toScrambledChars("")); //$NON-NLS-1$
		startupPropertyKey = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[0] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[1] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[2] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[3] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[4] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[5] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[6] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[7] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[8] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[9] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[10] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[11] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[12] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[13] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[14] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[15] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[16] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[17] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[18] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[19] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[20] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[21] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[22] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[23] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[24] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[25] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[26] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[27] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[28] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[29] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[30] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[31] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[32] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[33] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[34] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[35] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[36] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[37] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[38] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[39] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[40] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[41] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[42] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[43] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[44] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[45] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[46] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[47] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[48] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[49] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[50] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[51] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[52] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[53] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[54] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[55] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[56] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[57] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[58] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[59] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[60] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[61] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[62] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[63] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[64] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[65] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[66] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[67] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[68] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[69] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[70] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[71] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[72] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[73] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[74] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[75] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[76] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[77] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[78] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[79] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[80] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[81] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[82] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[83] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[84] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[85] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[86] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[87] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[88] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[89] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[90] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[91] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[92] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[93] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[94] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[95] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[96] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[97] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[98] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[99] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[100] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[101] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[102] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[103] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[104] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[105] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[106] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[107] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[108] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		stringTable[109] = decodeString(toScrambledChars("")); //$NON-NLS-1$
		CONFIG_SERVLET_APPENDER_NAME = decodeString(toScrambledChars("")); //$NON-NLS-1$
		LogDir = decodeString(toScrambledChars("")); //$NON-NLS-1$
	}

	/**
	 * Private so instances come only from main or initStandalone, both of which register them with
	 * ApplicationServerSingleton.
	 */
	private ApplicationServer()
	{
	}

	public static ApplicationServer getInstance()
	{
		// can be null if no application server is set
		return (ApplicationServer)ApplicationServerSingleton.get();
	}

	/**
	 * Create an instance of this class and initialize it.
	 * 
	 * @throws Throwable
	 */
	public static void main(String[] args) throws Throwable
	{
		// Registering before anything else lets code reached during startup find the instance
		// through getInstance; the catch at the end clears it again if startup throws.
		ApplicationServer instance = new ApplicationServer();
		ApplicationServerSingleton.set(instance);
		try
		{
			// Gives log4j a console configuration until initLoggingSystem replaces it with the
			// settings-based one.
			BasicConfigurator.configure();
			// Auto update mode needs exactly one argument equal, ignoring case, to
			// stringTable[25]; any other argument list starts normally.
			if (args.length == 1 && args[0].equalsIgnoreCase(stringTable[25]))
			{
				instance.autoUpdateStartup = true;
			}
			// The settings file is looked up in the directory named by system property
			// stringTable[22]; without that file startup exits with EXIT_ERROR.
			File settingsFile = new File(System.getProperty(stringTable[22]), Settings.FILE_NAME);
			if (!settingsFile.exists())
			{
				Debug.error(stringTable[24]);
				System.exit(EXIT_ERROR);
			}

			Settings settings = Settings.getInstance();
			settings.loadFromFile(settingsFile);
			// Records the server directory under stringTable[7], taken from system property
			// stringTable[13] or else stringTable[22]; initLoggingSystem and the directory getter
			// both read this key, so it has to be set before logging is initialized.
			settings.put(stringTable[7], System.getProperty(stringTable[13], System.getProperty(stringTable[22])));
			initLoggingSystem(Settings.getInstance());
			// Besides logging, this call resolves and caches the server directory, which
			// getWebServerPort later reads straight from the field when the client checker starts.
			Debug.log(stringTable[30] + instance.getPritaliaApplicationServerDirectory());
			String dirProperty = Settings.getInstance().getProperty(stringTable[38], stringTable[31]);
			if (!"".equals(dirProperty) && !"".equals(dirProperty))
			{
				System.setProperty(stringTable[36], dirProperty + stringTable[37]);
			}
			System.setProperty(stringTable[34], stringTable[39]);
			// The server manager must be initialized before the repository server can be fetched
			// from it.
			instance.serverManager = new ServerManager(settings);
			instance.serverManager.init();
			instance.clientId = ClientDataCoordinator.LOCALSERVER_CLIENT_ID;
			ConfiguredServer config_server = instance.serverManager.getRepositoryServer();
			PritaliaRepositoryDb repositoryDb = null;
			try
			{
				repositoryDb = config_server.getRepositoryDb();
				// The setting stringTable[42] defaults to true; only then is the repository
				// checked and teamStartup set, so with it off startup goes on without a checked
				// repository.
				if (Utils.getAsBoolean(settings.getProperty(stringTable[42], String.valueOf(true))))
				{
					repositoryDb.checkRepository();
					instance.teamStartup = true;
				}
			}
			catch (RepositoryException db_e)
			{
				// Error codes 204 and 205 are the only repository errors that can lead to an
				// update: in auto update mode the repository is updated and the process stops with
				// EXIT_STOP, or with EXIT_ERROR if the update throws; without auto update it exits
				// with EXIT_ERROR. Every other code is logged and exits with EXIT_ERROR.
				if (db_e.getErrorCode() == 204 || db_e.getErrorCode() == 205)
				{
					if (instance.isAutoUpdateStartup())
					{
						try
						{
							Debug.log(stringTable[40]);
							System.out.println(stringTable[40]);
							config_server.updateRepository();
							Debug.log(stringTable[21]);
							System.out.println(stringTable[21]);
						}
						catch (Exception e)
						{
							System.err.println(stringTable[23] + e);
							Debug.error(stringTable[26], e);
							System.exit(EXIT_ERROR);
						}
						System.exit(EXIT_STOP);
					}
					else
					{
						System.err.println(stringTable[41]);

						Debug.error(stringTable[41]);
						System.exit(EXIT_ERROR);
					}
				}
				else
				{
					Debug.error(stringTable[43], db_e);
					Debug.error(stringTable[33]);
					System.exit(EXIT_ERROR);
				}
			}

			// License state must be set up before the cluster check below compares against
			// LicenseManager.getClusterLicenseCount.
			LicenseManager.initAsServer(settings);
			// This executor is shared by the data coordinator and the startup checker, and
			// initServices stores it so disposeServices can stop it.
			ScheduledExecutorService exec = new PritaliaScheduledExecutor(3, 30, 3);
			// The last argument is true here and false in initStandalone; the coordinator's client
			// manager then feeds the client registry.
			instance.dataServer = new ClientDataCoordinator(instance.serverManager, exec, settings, true);
			instance.clientHost = new ClientProxyRegistry(instance.dataServer.getClientManager(), settings);
			// Passes the web server port, which is still -1 when the directory lacks the
			// stringTable[1] entry.
			instance.clientHost.getClientChecker().start(instance.getWebServerPort());
			instance.userManager = new LocalUserManager(instance.dataServer);
			// A null monitor makes isRunningInCluster report false, so the license check below is
			// skipped.
			instance.clusterStatusMonitor = StatusMonitor.getStatusMonitor(instance.clientHost,
				Settings.getInstance().getProperty(stringTable[29]));
			// Stops the server when the monitor status exceeds the licensed cluster count; for
			// example a status of 3 against a count of 2 shuts down with EXIT_ERROR.
			if (instance.isRunningInCluster() && (instance.clusterStatusMonitor.getStatus() > LicenseManager.getClusterLicenseCount()))
			{
				String errMsg = stringTable[32] + LicenseManager.getClusterLicenseCount() + stringTable[27];
				Debug.error(errMsg);
				System.out.println(errMsg);
				instance.shutDown(EXIT_ERROR);
			}
			// Set before the RMI registry is created, so code running from here on sees a start
			// through main.
			instance.serverStartup = true;
			// With create true the socket factory factory is built as well; initServices below
			// relies on the registry for exporting and binding.
			instance.initRmiRegistry(true);
			instance.webClientSessionFactory = new DefaultWebClientSessionFactory();
			// The startup checker is queued on the executor and runs alongside the rest of
			// startup.
			exec.execute(new ServerStartupChecker(instance.serverManager));
			WebClientRepository warepo = new WebClientRepository(repositoryDb);
			// Both access objects share the data server, client registry and user manager: the
			// first serves smart clients with the repository database as both repository and team
			// repository, the second wraps it for web clients and offers a team repository only
			// when teamStartup was set.
			instance.initServices(new ServerAccessImpl(repositoryDb, repositoryDb, instance.dataServer, instance.clientHost, instance.userManager),
				new ServerAccessImpl(warepo, (instance.teamStartup ? warepo : null), instance.dataServer, instance.clientHost, instance.userManager),
				exec);
			// Must follow initServices, which assigns the repositories this method reads.
			instance.loadAllSolutionsCompletelyInMem();
			instance.getBatchManager().start();
			// StartupTask runs on this thread, unlike the checker queued on the executor above.
			new StartupTask().run();

			instance.getServerManager().addServerConfigListener(new ServerConfigChangeListener(instance.getServerManager()));
			MessagesResourceBundle.setApplicationServerLoader(new MessagesLoader(instance));
			// Applies the stored maximum for Internalize, migrating the older setting first.
			initializeInternalizer(settings);

			Security.setProperty(stringTable[28], stringTable[35]);

			// The web server is started last, so every service above exists before it accepts
			// requests.
			instance.startWebServer();
		}
		catch (Throwable t)
		{
			// Clears the singleton so a later start attempt can register a new instance, then
			// rethrows the original error.
			ApplicationServerSingleton.clear();
			throw t;
		}
	}

	@SuppressWarnings("nls")
	private static void initializeInternalizer(Settings settings)
	{
		// Migrates the older setting stringTable[105]: if it equals stringTable[3], the newer key
		// stringTable[104] is overwritten; the old key is then removed and the file saved, with
		// save failures ignored so startup continues.
		String oldSetting = settings.getProperty(stringTable[105]);
		if (oldSetting != null)
		{
			if (oldSetting.equals(stringTable[3]))
			{
				settings.setProperty(stringTable[104], "");
			}
			// the old setting is removed and not used anymore
			settings.remove(stringTable[105]);
			try
			{
				settings.save();
			}
			catch (Exception ignored)
			{
			}
		}


		// Stores the default stringTable[103] when no value exists, so the settings hold the
		// maximum actually in use.
		if (!settings.containsKey(stringTable[104]))
		{
			settings.setProperty(stringTable[104], stringTable[103]);
		}
		// initialize with present value
		Internalize.setMaxSize(Utils.getAsInteger(settings.getProperty(stringTable[104], stringTable[103])));
	}

	@SuppressWarnings("nls")
	private void reportLicenseUsage()
	{
		// report to a registered local service when the number of clients is near the license limit
		String monitorAdminEmail = Settings.getInstance().getProperty(stringTable[98]);
		// upperLimit is 1 once the client count exceeds 90 percent of the maximum user count,
		// rounded up: with 50 licenses the bound is 45, so 46 clients trigger a report and 45 do
		// not.
		int upperLimit = clientHost.getClientCount() > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 0.9)) ? 1 : 0;
		// All three conditions must hold: an address configured under stringTable[98], a data
		// server, and the threshold passed.
		if (monitorAdminEmail != null && dataServer != null && upperLimit != 0)
		{
			// The service registered as stringTable[90] is called reflectively through the first
			// public method named stringTable[91], so no compile-time interface is needed; without
			// that service no report is sent.
			Remote remote = LocalhostRMIRegistry.getService(stringTable[90]);
			if (remote != null)
			{
				try
				{
					String serverName = System.getProperty(stringTable[95]);
					Method reportMethod = null;
					Method[] methods = remote.getClass().getMethods();
					for (Method m : methods)
					{
						if (stringTable[91].equals(m.getName()))
						{
							reportMethod = m;
							break;
						}
					}

					// Keeps the text after the first at sign to build the sender; without an at
					// sign indexOf returns -1 and the whole value is kept.
					String adminAdminEmailAddr = monitorAdminEmail.substring(monitorAdminEmail.indexOf('@') + 1);
					String fromAddress = stringTable[100] + adminAdminEmailAddr + '>';

					int used = clientHost.getClientCount();
					int availUserLicenses = (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount()));
					// The percentage rounds up: 1 client of 3 licenses gives 34, and 5 of 10 gives
					// exactly 50.
					int percent = (int)Math.ceil((double)used / (double)availUserLicenses * 100.0);

					// compose the message
					StringBuilder msg = new StringBuilder(400);
					msg.append(stringTable[102]);
					msg.append(serverName != null ? "(" + serverName + ")" : "");
					msg.append('\n');
					msg.append(stringTable[96]);
					msg.append(InetAddress.getLocalHost().getHostName());
					msg.append('(');
					msg.append(InetAddress.getLocalHost().getHostAddress());
					msg.append(')');
					msg.append(stringTable[89]);
					msg.append(percent);
					msg.append(stringTable[88]);
					msg.append(used);
					msg.append(stringTable[99]);
					msg.append(LicenseManager.getMaxUserCount());
					msg.append(stringTable[101]);
					msg.append(stringTable[94]);
					msg.append(stringTable[93]);
					msg.append(stringTable[92]);
					String content = msg.toString();
					// The eight arguments are the configured address, the derived sender, subject
					// stringTable[97], the composed text and four nulls; they have to match the
					// remote method's parameter list.
					Object[] params = new Object[] { monitorAdminEmail, fromAddress, stringTable[97], content, null, null, null, null };
					reportMethod.invoke(remote, params);
				}
				catch (Exception e)
				{
					// Any failure here, including host name lookup or the remote call, is only
					// logged.
					Debug.error(e);
				}
			}
		}
	}

	/**
	 * Loads all solutions and makes their media permanent.
	 */
	@SuppressWarnings("nls")
	public void loadAllSolutionsCompletelyInMem()
	{
		try
		{
			// Root objects of type 43 are listed and each is cast to SolutionMetaData; import
			// hooks are skipped.
			RootObjectMetaData[] rootObjects = repositories.getRepository().getRootObjectMetaDatasForType(43);

			for (RootObjectMetaData rootObject : rootObjects)
			{
				// A failure for one solution is logged with its name and the loop moves on; only a
				// failure to list the solutions reaches the outer catch.
				try
				{
					if (!SolutionMetaData.isImportHook((SolutionMetaData)rootObject))
					{
						Solution s = (Solution)repositories.getRepository().getActiveRootObject(rootObject.getRootObjectId());
						makeMediaPermanent(s);
					}

				}
				catch (Exception e)
				{
					Debug.error(stringTable[56] + rootObject.getName() + stringTable[57], e);
				}
			}
		}
		catch (Exception ex)
		{
			Debug.error(stringTable[58], ex);
		}
	}

	/**
	 * Applies to every media item the solution returns from getMedias(false).
	 */
	private static void makeMediaPermanent(Solution s)
	{
		Iterator it = s.getMedias(false);
		while (it.hasNext())
		{
			Media media = (Media)it.next();
			media.getMediaData();// loads the media data before the blob is made permanent
			media.makeBlobPermanent();
		}
	}

	public IWebClientSessionFactory getWebClientSessionFactory()
	{
		return webClientSessionFactory;
	}

	/**
	 * Resolution order: system property stringTable[13], then settings key stringTable[7], then
	 * the location from system property stringTable[12] with its first five characters dropped and
	 * stringTable[14] appended, used only when it starts with stringTable[15]. A found value is
	 * cached; if every source fails the error is logged and null is returned, so the next call
	 * tries again.
	 */
	public String getPritaliaApplicationServerDirectory()
	{
		if (pritaliaApplicationServerDirectory == null)
		{
			pritaliaApplicationServerDirectory = System.getProperty(stringTable[13]);
			if (pritaliaApplicationServerDirectory == null)
			{
				pritaliaApplicationServerDirectory = Settings.getInstance().getProperty(stringTable[7]);
				if (pritaliaApplicationServerDirectory == null)
				{
					String location = System.getProperty(stringTable[12]);
					if (location != null && location.startsWith(stringTable[15]))
					{
						pritaliaApplicationServerDirectory = location.substring(5) + stringTable[14];
					}
					else
					{
						Debug.error(stringTable[16], new RuntimeException(stringTable[17] + location + '\''));
					}
				}
			}
		}
		return pritaliaApplicationServerDirectory;
	}

	/**
	 * Looks up the HTTP port only when the directory contains stringTable[1]; otherwise it logs at
	 * error level if stringTable[5] exists and at trace level if not, and returns -1. Because only
	 * a successful lookup is cached, later calls repeat the file checks. With the directory field
	 * still null, the File checks resolve against the working directory.
	 */
	public int getWebServerPort()
	{
		if (webServerPort == -1)
		{
			if (new File(pritaliaApplicationServerDirectory, stringTable[1]).exists())
			{
				webServerPort = WebServer.getHTTPPort();
			}
			else if (new File(pritaliaApplicationServerDirectory, stringTable[5]).exists())
			{
				Debug.error(stringTable[0], null);
			}
			else
			{
				Debug.trace(stringTable[0]);
			}
		}
		return webServerPort;
	}

	/**
	 * Refuses the change and logs an error when the stringTable[1] entry is missing, leaving both
	 * the web server and the cached port unchanged.
	 */
	public void setWebServerPort(int port)
	{
		if (!new File(pritaliaApplicationServerDirectory, stringTable[1]).exists())
		{
			Debug.error(stringTable[0], null);
			return;
		}
		WebServer.setHttpPort(port);
		webServerPort = port;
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

	public StatusMonitor getClusterStatusMonitor()
	{
		return clusterStatusMonitor;
	}

	/**
	 * Only main assigns the monitor, so servers started through initStandalone always report
	 * false.
	 */
	public boolean isRunningInCluster()
	{
		return clusterStatusMonitor != null;
	}

	public BatchManager getBatchManager()
	{
		if (batchManager == null) batchManager = new BatchManager();
		return batchManager;
	}

	public IUserManager getUserManager()
	{
		return userManager;
	}

	/**
	 * @deprecated use Settings.getInstance()
	 */
	@Deprecated
	public Settings getSettings()
	{
		return Settings.getInstance();
	}

	public int getUsedRMIRegistryPort()
	{
		return usedRmiRegistryPort;
	}

	/**
	 * Publishes the registry host as a system property when configured, reads the port and the
	 * per-method socket flag, builds the socket factory factory reflectively when create is true,
	 * creates the registry, and records the used port under stringTable[53]. If the registry
	 * already exists, only the logging and recording run.
	 */
	private void initRmiRegistry(boolean create) throws Exception
	{
		Settings serverSettings = Settings.getInstance();

		String registryHost = serverSettings.getProperty(stringTable[54], ""); //$NON-NLS-1$
		if (!"".equals(registryHost)) //$NON-NLS-1$
		{
			System.setProperty(stringTable[54], registryHost);
		}

		usedRmiRegistryPort = Utils.getAsInteger(serverSettings.getProperty(stringTable[52]));
		boolean socketPerMethod = Utils.getAsBoolean(serverSettings.getProperty(stringTable[44], stringTable[39]));
		if (usedRmiRegistryPort == 0)
		{
			usedRmiRegistryPort = 1099;
		}

		if (rmiRegistry == null)
		{
			if (create)
			{
				try
				{
					// The class named by stringTable[48] (default stringTable[50]) is loaded with
					// the web server's class loader and needs a constructor taking an SSLContext,
					// a boolean, an int and a String; the SSL context is built only when
					// stringTable[51] is true. Construction errors are logged and leave the
					// factory field unchanged.
					String rmiSocketClassName = serverSettings.getProperty(stringTable[48], stringTable[50]);
					if (rmiSocketClassName != null)
					{
						try
						{
							SSLContext sslcontext = null;
							if (Utils.getAsBoolean(serverSettings.getProperty(stringTable[51], stringTable[3])))
							{
								sslcontext = SecuritySupport.getSSLContext(serverSettings);
							}
							Constructor< ? > constructor = Class.forName(
								rmiSocketClassName.trim(), true, WebServer.getCatalinaClassLoader()).getConstructor(
								new Class[] { SSLContext.class, Boolean.TYPE, Integer.TYPE, String.class });
							Boolean booleanSocketPerMethod = Boolean.valueOf(socketPerMethod);
							Integer port_int = new Integer(usedRmiRegistryPort);
							rmiSocketFactoryFactory = (IRMIServerSocketFactoryFactory)constructor.newInstance(new Object[] { sslcontext,
								booleanSocketPerMethod, port_int, serverSettings.getProperty(stringTable[45], stringTable[47]) });
						}
						catch (Exception e)
						{
							Debug.error(stringTable[55], e);
						}
					}
				}
				catch (Exception e)
				{
					Debug.trace(e);
				}
			}

			// start at the configured port, and just increase it if this will be taken.
			boolean done = false;
			// Tries up to ten consecutive ports: starting at 1099, a taken port moves on to 1100
			// and so on up to 1108. After ten failures the port has reached 1109, which is the
			// number reported in the exception.
			for (int i = 0; i < 10 && !done; i++)
			{
				try
				{
					rmiRegistry = LocateRegistry.createRegistry(usedRmiRegistryPort, rmiSocketFactoryFactory.getClientSocketFactory(),
						rmiSocketFactoryFactory.getServerSocketFactory());
					done = true;
				}
				catch (RemoteException e)
				{
					Debug.error(e);
					done = false;
					usedRmiRegistryPort++;
				}
			}
			if (!done)
			{
				throw new IllegalStateException(stringTable[49] + usedRmiRegistryPort);
			}
		}

		// The port finally used is written back to the settings, so readers of stringTable[53] see
		// it after any retries.
		Debug.log(stringTable[46] + usedRmiRegistryPort);
		serverSettings.put(stringTable[53], Integer.toString(usedRmiRegistryPort));
	}

	/**
	 * Needs the data server, client registry and user manager to exist, and the RMI registry for
	 * remote exports. The smart client access becomes the repository source first, because the
	 * mime type step at the end calls getLocalRepository.
	 */
	private void initServices(ServerAccessImpl smartClientRepository, ServerAccessImpl webclientRepository, ScheduledExecutorService exec) throws RemoteException
	{
		this.executor = exec;

		repositories = smartClientRepository;

		// A local access object is registered under stringTable[8] with LocalhostRMIRegistry
		// whatever the start mode.
		LocalServerAccess dsa = new LocalServerAccess(this, smartClientRepository, null);
		LocalhostRMIRegistry.registerService(stringTable[8], dsa);
		// Developer starts add a guest login service and export nothing; other starts export the
		// web client side objects and bind the solution filtering access under the same name
		// stringTable[8] in the RMI registry. The team repository is exported separately only when
		// it exists and is a different object from the repository.
		if (developerStartup)
		{
			GuestLoginServerAccess dsaGuest = new GuestLoginServerAccess(this, smartClientRepository, null);
			LocalhostRMIRegistry.registerService(stringTable[10], dsaGuest);
		}
		else
		{
			SolutionFilteringServerAccess sdsa = new SolutionFilteringServerAccess(this, webclientRepository, null, null);
			exportObject(dataServer);
			exportObject(clientHost);
			exportObject(userManager);
			exportObject(webclientRepository.getRepository());
			if (webclientRepository.getTeamRepository() != null && webclientRepository.getRepository() != webclientRepository.getTeamRepository())
			{
				exportObject(webclientRepository.getTeamRepository());
			}
			exportObject(webclientRepository);
			exportObject(sdsa);
			if (rmiRegistry != null)
			{
				rmiRegistry.rebind(stringTable[8], sdsa);
			}
		}

		// Every server returned by getServerNames with these flags is exported through
		// exportObject.
		String[] physicalServerNames = serverManager.getServerNames(true, false, false, false);
		for (String physicalServerName : physicalServerNames)
		{
			exportObject(serverManager.getServer(physicalServerName, true, false));
		}


		// Server plugins receive the lazily created plugin server access before the server change
		// handler is installed.
		getPluginManager().initServerPlugins(getServerAccess());
		serverManager.setServerChangeHandler(new ServerChangeHandler(this));
		try
		{
			// The mime types path joins the directory from settings key stringTable[7] with three
			// path parts; the file is read only when readable, and any failure is logged without
			// stopping startup.
			File mimeTypes = new File(Settings.getInstance().get(stringTable[7]) + File.separator + stringTable[5] +
				File.separator + stringTable[6] + File.separator + stringTable[9]);
			if (mimeTypes.canRead())
			{
				MimeTypesReader reader = new MimeTypesReader();
				((AbstractRepository)this.getLocalRepository()).registerMimeTypes(reader.read(mimeTypes));
			}
		}
		catch (Exception ex)
		{
			Debug.error(stringTable[11], ex);
		}
	}

	/**
	 * These three getters return null until initRmiRegistry has built the factory, which only
	 * happens with create set.
	 */
	public String getClientRmiSocketFactoryFactory()
	{
		return rmiSocketFactoryFactory != null ? rmiSocketFactoryFactory.getClientSocketFactoryFactoryName() : null;
	}

	public String[] getClientRmiSocketFactoryLibraries()
	{
		return rmiSocketFactoryFactory != null ? rmiSocketFactoryFactory.getClientRmiSocketFactoryLibraries() : null;
	}

	public Pair<String, String>[] getClientRmiSocketFactorySettings()
	{
		return rmiSocketFactoryFactory != null ? rmiSocketFactoryFactory.getClientRmiSocketFactorySettings() : null;
	}

	@Override
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Records the service, then exports it; when no RMI registry exists the export does nothing
	 * and the service is only kept in the map.
	 */
	@Override
	public void registerService(String name, Remote service) throws RemoteException
	{
		registeredServices.put(name, service);
		exportObject(service);
	}

	/**
	 * Uses the registry's port and the same client and server socket factories, so remote objects
	 * share one port with the registry.
	 */
	public void exportObject(Remote remote) throws RemoteException
	{
		if (rmiRegistry != null)
		{
			UnicastRemoteObject.exportObject(remote, usedRmiRegistryPort, rmiSocketFactoryFactory.getClientSocketFactory(),
				rmiSocketFactoryFactory.getServerSocketFactory());
		}
	}

	/**
	 * Marks the client's proxy as local and ignores an unknown client ID; isServerProcess returns
	 * true only for a known proxy flagged this way.
	 */
	@Override
	public void setServerProcess(String clientID)
	{
		ClientProxy clientProxy = clientHost.getClientProxy(clientID);
		if (clientProxy != null)
		{
			clientProxy.setLocal(true);
		}
	}

	@Override
	public boolean isServerProcess(String clientID)
	{
		ClientProxy clientProxy = getClientHost().getClientProxy(clientID);
		return clientProxy != null && clientProxy.isLocal();
	}

	/**
	 * The local server client ID always passes, and every token passes when the setting
	 * stringTable[109] (default true) parses as false. Otherwise the token must name a known
	 * client proxy whose client info carries a user UID.
	 */
	public boolean isAuthenticated(String loginToken)
	{
		if (ClientDataCoordinator.LOCALSERVER_CLIENT_ID.equals(loginToken) ||
			!Boolean.parseBoolean(Settings.getInstance().getProperty(stringTable[109], String.valueOf(true))))
			return true;

		ClientProxy clientProxy = getClientHost().getClientProxy(loginToken);
		return clientProxy != null && clientProxy.getClientInfo().getUserUid() != null;
	}

	public IServerAccess getServerAccess()
	{
		if (serverAccess == null)
		{
			serverAccess = new PluginServerAccess();
		}
		return serverAccess;
	}

	public void alertClients(String info)
	{
		clientHost.alertClients(info);
	}

	/**
	 * Returns null for a null user or password and when the user manager throws; otherwise returns
	 * the user manager's result for this server's client ID, with the last argument false.
	 */
	public String checkDefaultPritaliaAuthorisation(Object user, Object pwd)
	{
		try
		{
			if (user == null || pwd == null) return null;
			return getUserManager().checkPasswordForUserName(clientId, user.toString(), pwd.toString(), false);
		}
		catch (Exception e)
		{
			Debug.error(e);
			return null;
		}
	}

	/**
	 * Disposes services and exits with the given status; unlike the no-argument shutDown it does
	 * not stop the web server first.
	 */
	public void shutDown(int state)
	{
		disposeServices();
		System.exit(state);
	}

	public void startWebServer() throws Exception
	{
		WebServer.startWebServer();
	}

	/**
	 * Each component is released in its own try so one failure does not stop the rest; clientHost
	 * is disposed but kept, while the others are set to null. Because the plugin, bean and
	 * look-and-feel getters create on demand, calling them after disposal builds fresh managers.
	 * shutdownNow attempts to stop running executor tasks by interruption and discards queued
	 * ones.
	 */
	private void disposeServices()
	{
		try
		{
			if (clientHost != null) clientHost.dispose();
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

		if (serverManager != null)
		{
			try
			{
				serverManager.dispose();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
			serverManager = null;
		}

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
		}

		if (beanManager != null)
		{
			try
			{
				beanManager.flushCachedItems();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			beanManager = null;
		}

		if (lafManager != null)
		{
			try
			{
				lafManager.flushCachedItems();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			lafManager = null;
		}

		if (executor != null)
		{
			try
			{
				executor.shutdownNow();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			executor = null;
		}
	}

	/**
	 * Stops the web server, then disposes services, but leaves the JVM running.
	 */
	public void shutDown() throws Exception
	{
		WebServer.stopWebServer();
		disposeServices();
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String cid)
	{
		clientId = cid;
	}

	/**
	 * Double-checked: the unlocked read skips the lock once loaded, and the second check inside
	 * the lock keeps two threads from both loading the file. A missing or unreadable file is only
	 * logged, and the server directory is stored under stringTable[7] either way. The flag is set
	 * last, so a thread that sees it true finds the directory key in place.
	 */
	public Settings loadSettings()
	{

		Settings set = Settings.getInstance();
		if (settingsLoaded.get()) return set;
		else
		{
			synchronized (settingsLoaded)
			{
				if (settingsLoaded.get()) return set;
				else
				{
					set = Settings.getInstance();
					// load the settings file if it exists
					File settingsFile = new File(getPritaliaApplicationServerDirectory(), Settings.FILE_NAME);
					try
					{
						set.loadFromFile(settingsFile);
					}
					catch (Exception e)
					{
						Debug.log(e); // can be normal
					}
					set.put(stringTable[7], getPritaliaApplicationServerDirectory());
					settingsLoaded.set(true);
					return set;
				}
			}
		}
	}

	/**
	 * Initializes a standalone application server, or returns the instance that was already started.
	 * 
	 * @param repositoryFactory the factory for the remote and developer repositories.
	 * @param debugHandler the debug client handler.
	 * @param sessionFactory the factory that creates web client sessions.
	 * @param userManagerFactory creates the user manager; when null a local user manager is used.
	 * @param developerStartup whether started from the developer.
	 * @param startWeb will start the web server if true.
	 * @param autoLogin will try to use the repository server if true.
	 * @param loadPritaliaProperties will load the settings file first if true.
	 * @return the application server.
	 * @throws Exception 
	 */
	@SuppressWarnings("nls")
	public static IApplicationServerSingleton initStandalone(IRepositoryFactory repositoryFactory, IDebugClientHandler debugHandler,
		IWebClientSessionFactory sessionFactory, IUserManagerFactory userManagerFactory, boolean developerStartup, boolean startWeb, boolean autoLogin,
		boolean loadPritaliaProperties) throws Exception
	{
		// An already started instance is returned as is; otherwise a new one is registered, and
		// the call fails with stringTable[107] if ApplicationServerSingleton.set refuses it.
		if (ApplicationServerSingleton.waitForInstanceStarted()) return ApplicationServerSingleton.get();
		starting = true;
		ApplicationServer instance = new ApplicationServer();
		if (!ApplicationServerSingleton.set(instance))
		{
			throw new RuntimeException(stringTable[107]);
		}

		try
		{
			try
			{
				// A logging configuration failure is printed and does not stop startup.
				BasicConfigurator.configure();
			}
			catch (Throwable t)
			{
				System.err.println(t);
			}
			instance.developerStartup = developerStartup;
			instance.debugClientHandler = debugHandler;
			instance.webClientSessionFactory = sessionFactory;

			// When the last parameter is false, the settings already in Settings.getInstance are
			// used as they are; the directory key is set either way before logging starts.
			if (loadPritaliaProperties) instance.loadSettings();

			Settings settings = Settings.getInstance();
			settings.put(stringTable[7], instance.getPritaliaApplicationServerDirectory());

			initLoggingSystem(settings);

			// Passed to doNativeStartup and later stored by initServices so disposeServices can
			// stop it.
			ScheduledExecutorService executor = new PritaliaScheduledExecutor(3, 30, 3);

			// The native startup command runs before the server manager is built, and blocks here
			// only when WAIT_FOR_NATIVE_STARTUP is true.
			doNativeStartup(settings, executor, instance.getPritaliaApplicationServerDirectory());

			instance.serverManager = new ServerManager(settings);
			instance.serverManager.init();
			instance.clientId = ClientDataCoordinator.LOCALSERVER_CLIENT_ID;

			IRemoteRepository remote_repository = repositoryFactory.getRemoteRepository(instance.serverManager, settings);
			PritaliaRepositoryDb repositoryDb = null;
			// The developer repository is only assigned on this start path.
			instance.developerRepository = repositoryFactory.getDeveloperRepository(instance.serverManager, settings);

			instance.dataServer = new ClientDataCoordinator(instance.serverManager, executor, settings, false);
			instance.clientHost = new ClientProxyRegistry(instance.dataServer.getClientManager(), settings);
			// Same order as main: the client registry needs the data server's client manager, and
			// the directory must already be resolved for getWebServerPort.
			instance.clientHost.getClientChecker().start(instance.getWebServerPort());
			// A null factory falls back to a LocalUserManager on the data server.
			instance.userManager = userManagerFactory == null ? new LocalUserManager(instance.dataServer)
				: userManagerFactory.createUserManager(instance.dataServer);
			instance.serverStartup = false;
			MessagesResourceBundle.setApplicationServerLoader(new MessagesLoader(instance));
			initializeInternalizer(settings);
			instance.getPluginManager().loadClientPlugins(null);
			// Team mode needs autoLogin and the setting stringTable[42] (default true). The
			// repository server is used only when configured and enabled; its connection is tested
			// with the value of stringTable[108] and its repository checked, and any failure is
			// logged while startup continues without a team repository.
			if (autoLogin && Utils.getAsBoolean(settings.getProperty(stringTable[42], String.valueOf(true))))
			{
				try
				{
					ConfiguredServer config_server = instance.serverManager.getRepositoryServer();
					if (config_server != null && config_server.getConfig().isEnabled())
					{
						config_server.testConnection(Utils.getAsInteger(settings.getProperty(stringTable[108], "")));

						PritaliaRepositoryDb pritaliaRepositoryDb = config_server.getRepositoryDb();
						if (pritaliaRepositoryDb != null)
						{
							pritaliaRepositoryDb.checkRepository();

							repositoryDb = pritaliaRepositoryDb;
							instance.teamStartup = true;
							settings.setProperty(stringTable[42], stringTable[39]);
						}
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
			// Without a repository database both team repositories are null; the web client side
			// wraps the remote repository and, when present, the repository database.
			ServerAccessImpl clientServer = new ServerAccessImpl(remote_repository, repositoryDb, instance.dataServer, instance.clientHost, instance.userManager);
			ServerAccessImpl webclientServer = new ServerAccessImpl(new WebClientRemoteRepository(remote_repository),
				(repositoryDb == null ? null : new WebClientRepository(repositoryDb)), instance.dataServer, instance.clientHost, instance.userManager);
			instance.initServices(clientServer, webclientServer, executor);

			if (startWeb)
			{
				instance.startWebServer();
			}

		}
		catch (Exception e)
		{
			ApplicationServerSingleton.clear();
			throw e;
		}
		finally
		{
			// Clears the starting flag under the class monitor and wakes threads waiting on it, on
			// success and failure alike.
			synchronized (ApplicationServer.class)
			{
				starting = false;
				ApplicationServer.class.notifyAll();
			}
		}

		return instance;
	}

	/**
	 * Reads the static flag, so it reports any start in progress through initStandalone, not just
	 * one for this instance.
	 */
	public boolean isStarting()
	{
		return starting;
	}

	/**
	 * The default bean manager uses the plugin manager's class loader, creating the plugin manager
	 * first if needed; createBeanManager builds and initializes a new, uncached manager on each
	 * call.
	 */
	@Override
	public BeanManager getBeanManager()
	{
		if (beanManager == null)
		{
			beanManager = createBeanManager(getPluginManager().getClassLoader());
		}
		return beanManager;
	}

	@Override
	public BeanManager createBeanManager(ClassLoader loader)
	{
		BeanManager beanManager = new BeanManager(loader);
		beanManager.init();
		return beanManager;
	}

	@Override
	public LafManager getLafManager()
	{
		if (lafManager == null)
		{
			lafManager = new LafManager();
			lafManager.init();
		}
		return lafManager;
	}

	@Override
	public PluginManager getPluginManager()
	{
		if (pluginManager == null)
		{
			pluginManager = new ServerPluginManager();
		}
		return pluginManager;
	}

	public ClientDataCoordinator getDataServer()
	{
		return dataServer;
	}

	public IServerStatus getServerStatus()
	{
		return serverStatus;
	}

	public ClientProxyRegistry getClientHost()
	{
		return clientHost;
	}

	/**
	 * Needs initServices to have run, since repositories is null before then.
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

	/**
	 * Null until the first registerWebService call creates the map; registering a name again
	 * replaces the servlet.
	 */
	public Map<String, HttpServlet> getWebServices()
	{
		return webServices;
	}

	public void registerWebService(String servletName, HttpServlet service)
	{
		if (webServices == null)
		{
			webServices = new HashMap<String, HttpServlet>();
		}
		webServices.put(servletName, service);
	}

	/**
	 * Returns null when the server manager knows no server of that name; the cast requires each
	 * returned server to be a ConfiguredServer.
	 */
	public DataSource getDataSource(String serverName) throws Exception
	{
		ConfiguredServer cfgServer = (ConfiguredServer)serverManager.getServer(serverName);
		if (cfgServer != null) return cfgServer.getDataSource();
		return null;
	}

	/**
	 * Returns null before the data server exists.
	 */
	public Connection getDBServerConnection(String server_name, String clientId) throws Exception
	{
		if (dataServer != null) return dataServer.getConnection(server_name, clientId);
		return null;
	}

	public Object getNextSequence(String serverName, String tableName, String pkColumn) throws Exception
	{
		ConfiguredServer cfgServer = (ConfiguredServer)serverManager.getServer(serverName);
		if (cfgServer != null) return cfgServer.getNextSequence(tableName, pkColumn);
		return null;
	}

	/**
	 * Disabled unless the setting stringTable[87] (default stringTable[39]) is true. Returns false
	 * when disabled, when no type 43 root object has that name, or when lookup or activation
	 * throws; otherwise the data server's result.
	 */
	public boolean activateSolutionMethodInClient(String clientID, String solutionName, String methodName, StartupArguments arguments)
	{
		if (Utils.getAsBoolean(Settings.getInstance().getProperty(stringTable[87], stringTable[39])))
		{
			try
			{
				RootObjectMetaData rootObjectMetaData = getLocalRepository().getRootObjectMetaData(solutionName, 43);
				if (rootObjectMetaData == null) return false;
				return dataServer.activateSolutionMethod(clientID, rootObjectMetaData.getRootObjectId(), methodName, arguments);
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
	 * Any key starting with stringTable[76] counts as a custom log4j configuration and leaves the
	 * properties untouched; otherwise a default set is written, including an appender named
	 * CONFIG_SERVLET_APPENDER_NAME backed by SlidingWindowAppender with Log4JHTMLTableLayout.
	 * Callers must store the server directory under stringTable[7] first, because the log file
	 * name is resolved against it.
	 */
	public static void initLoggingSystem(Properties settings_file) throws Exception
	{
		// a default configuration is used when no custom one is present
		boolean foundCustomLog4jConfig = false;
		Iterator it = settings_file.keySet().iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			if (key.startsWith(stringTable[76]))
			{
				foundCustomLog4jConfig = true;
				break;
			}
		}

		if (!foundCustomLog4jConfig)
		{
			settings_file.setProperty(stringTable[66], stringTable[3]);
			settings_file.setProperty(stringTable[65] + CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
			settings_file.setProperty(stringTable[65] + CONFIG_SERVLET_APPENDER_NAME + stringTable[78], Log4JHTMLTableLayout.class.getName());
			settings_file.setProperty(stringTable[65] + CONFIG_SERVLET_APPENDER_NAME + stringTable[79], stringTable[74]);
			settings_file.setProperty(stringTable[65] + CONFIG_SERVLET_APPENDER_NAME + stringTable[73], stringTable[62]);
			settings_file.setProperty(stringTable[61], stringTable[63]);
			settings_file.setProperty(stringTable[64], stringTable[63]);
			settings_file.setProperty(stringTable[71], stringTable[70] + CONFIG_SERVLET_APPENDER_NAME);
			settings_file.setProperty(stringTable[68], stringTable[86]);
			settings_file.setProperty(stringTable[85], stringTable[72]);
			settings_file.setProperty(stringTable[82], stringTable[69]);
			settings_file.setProperty(stringTable[84], stringTable[77]);
			// The default log file path is the LogDir tag wrapped in two TAGCHAR characters on
			// each side, followed by the file separator and stringTable[60]; Text.processTags
			// expands it below.
			settings_file.setProperty(stringTable[67], String.valueOf(Text.TAGCHAR) + Text.TAGCHAR + LogDir + Text.TAGCHAR + Text.TAGCHAR +
				File.separator + stringTable[60]);
			settings_file.setProperty(stringTable[80], stringTable[75]);
			settings_file.setProperty(stringTable[81], "");
			settings_file.setProperty(stringTable[59], stringTable[72]);
			settings_file.setProperty(stringTable[83], stringTable[69]);
		}
		// resolve the tags in the log file name for configuring, then restore the original value
		String orgFileName = settings_file.getProperty(stringTable[67]);
		String appServerDir = settings_file.getProperty(stringTable[7]);
		String resolvedFileName = Text.processTags(orgFileName, new AppServerDirTagResolver(appServerDir));
		settings_file.setProperty(stringTable[67], resolvedFileName);

		PropertyConfigurator.configure(settings_file);

		settings_file.setProperty(stringTable[67], orgFileName);
		// Debug.init runs only after log4j has been configured.
		Debug.init();
	}

	public String initLicenseManagerAsDeveloper(Settings settings)
	{
		return LicenseManager.initAsDeveloper(settings);
	}

	/**
	 * Runs the configured native startup command, waiting for it when so configured.
	 * @param settings
	 * @param appServerDir
	 */
	public static void doNativeStartup(Properties settings, ScheduledExecutorService executor, String appServerDir)
	{
		// The command comes from stringTable[2] and is skipped when missing or empty. With waiting
		// on, it runs in the server directory, this thread blocks until it ends, and a non-zero
		// exit code is logged; with waiting off a NativeCommandRunner runs it on the executor. The
		// returns in the waiting branch keep the command from also being queued.
		String cmdStr = settings.getProperty(stringTable[2]);
		boolean waitForResult = Boolean.parseBoolean(settings.getProperty(ApplicationServer.WAIT_FOR_NATIVE_STARTUP, stringTable[3]));
		if (cmdStr != null && cmdStr.length() != 0)
		{
			String[] envp = getEnvironment(cmdStr, appServerDir);
			String[] cmdarray = getCmd(cmdStr, appServerDir);
			if (waitForResult)
			{
				try
				{
					Process process = Runtime.getRuntime().exec(cmdarray, envp, new File(appServerDir));
					process.waitFor();
					if (process.exitValue() != 0)
					{
						Debug.log(stringTable[4] + process.exitValue());
					}
					return;
				}
				catch (Exception e)
				{
					Debug.error(e);
					return;
				}
			}
			executor.execute(new NativeCommandRunner(cmdarray, envp, appServerDir));
		}
	}

	public void doNativeShutdown()
	{
		doNativeShutdown(Settings.getInstance(), getPritaliaApplicationServerDirectory());
	}

	/**
	 * Runs the configured native shutdown command.
	 */
	public static void doNativeShutdown(Properties settings, String appServerDir)
	{
		// Launches the command from stringTable[106] without waiting for it; launch failures are
		// logged.
		String cmdStr = settings.getProperty(stringTable[106]);
		if (cmdStr != null && cmdStr.length() != 0)
		{
			String[] envp = getEnvironment(cmdStr, appServerDir);
			String[] cmdarray = getCmd(cmdStr, appServerDir);
			try
			{
				Runtime.getRuntime().exec(cmdarray, envp, new File(appServerDir));
			}
			catch (Exception e2)
			{
				Debug.error(e2);
			}
		}
	}

	/**
	 * After the placeholder stringTable[19] is replaced with the server directory, the text after
	 * the separator is the environment part; with no such part null is returned, and Runtime.exec
	 * then gives the child the server's own environment.
	 */
	private static String[] getEnvironment(String cmdStr, String appServerDir)
	{
		String cmd = Utils.stringReplace(cmdStr, stringTable[19], appServerDir);
		int x;
		String env = null;
		if ((x = cmd.indexOf("")) != -1)
			env = cmd.substring(x + 1);
		if (env != null)
		{
			String[] environ = null;
			// When the environment text contains the marker stringTable[18], the child gets the
			// server's environment plus the listed entries, where each variable written between
			// two markers is replaced by its value and not copied on its own. Without the marker
			// only the listed entries are passed, since a non-null array replaces the inherited
			// environment.
			if (env.contains(stringTable[18]))
			{
				List<String> environAsList = new ArrayList<String>();

				Map<String, String> env_params_defined = System.getenv();
				if (env_params_defined != null)
				{
					Iterator<String> math_keys = env_params_defined.keySet().iterator();
					while (math_keys.hasNext())
					{
						String key = math_keys.next();
						String value = env_params_defined.get(key);
						if (!env.contains(stringTable[18] + key + stringTable[18])) environAsList.add(key + "=" + value);
						else env = env.replace(stringTable[18] + key + stringTable[18], value);
					}
					String[] envSplit = env.split(stringTable[20]);
					for (String newKey : envSplit)
					{
						environAsList.add(newKey);
					}
					environ = environAsList.toArray(new String[] { });
				}
			}
			else
			{
				environ = env.split(stringTable[20]);
			}
			return environ;
		}
		return null;
	}

	/**
	 * Applies the same placeholder substitution as getEnvironment and keeps the part before the
	 * separator, split on stringTable[20] into program and arguments; Runtime.exec runs them
	 * without a shell, so quoting in the setting is not interpreted.
	 */
	private static String[] getCmd(String cmdStr, String appServerDir)
	{
		String cmd = Utils.stringReplace(cmdStr, stringTable[19], appServerDir);
		int x;
		String cmdWithoutEnv = null;
		if ((x = cmd.indexOf("")) != -1)
			cmdWithoutEnv = cmd.substring(0, x);
		else
			cmdWithoutEnv = cmd;

		return cmdWithoutEnv.split(stringTable[20]);
	}

	public ScheduledExecutorService getExecutor()
	{
		return executor;
	}

	public boolean checkRuntimeLicense(String reg_name, String reg_code)
	{
		return LicenseManager.checkRuntime(reg_name, reg_code);
	}

	public boolean hasDeveloperLicense()
	{
		return LicenseManager.hasDeveloperLicense();
	}

	/**
	 * Computes the value for this solution with no password hash, the same default
	 * isSolutionProtected treats as unprotected, so true means the imported solution carries a
	 * different protection value.
	 */
	public boolean checkSolutionProtection(RootObjectImportInfo ari) throws RepositoryException
	{
		return checkProtectionPassword(ari, calculateProtectionPassword(ari.info.name, ari.info.elementInfo.uuid, null));
	}

	/**
	 * Same comparison with the caller's password hash; true means the hash does not produce the
	 * stored protection value.
	 */
	public boolean checkSolutionPassword(RootObjectImportInfo ari, String pwdHash) throws RepositoryException
	{
		return checkProtectionPassword(ari, calculateProtectionPassword(ari.info.name, ari.info.elementInfo.uuid, pwdHash));
	}

	/**
	 * Returns true when the given protection password differs from the one stored in the imported solution.
	 */
	private boolean checkProtectionPassword(RootObjectImportInfo ari, String protectionPassword) throws RepositoryException
	{
		// Reads the imported property with content id 281, converts its string through the
		// repository's content spec to the element's declared type, and compares it with the
		// computed value.
		IRepository l = getLocalRepository();
		ContentSpec.Element passwordElement = ((AbstractPersistFactory)l).getContentSpec().getElementByContentID(281);
		String value = ((RootObjectInfo.PropertyInfo)ari.info.elementInfo.properties.get(new Integer(281))).value;
		String storedPassword = (String)((AbstractPersistFactory)l).convertArgumentStringToObject(passwordElement.getTypeID(), value);
		return !protectionPassword.equals(storedPassword);
	}

	public int updateAppServerFromSerclipse(File fileName, int chunk, int chunkSize, ActionListener statusListener) throws Exception
	{
		return VersionCheck.updateAppServerFromSerclipse(fileName, chunk, chunkSize, statusListener);
	}

	public IXMLImportEngine createXMLImportEngine(File file, AbstractRepository rep, IDataServer app, String clientID, IXMLImportUserChannel uc)
		throws RepositoryException
	{
		return XMLImportEngineFactory.getXMLImportEngine(file, rep, app, clientID, uc);
	}

	public IXMLImportHandlerVersions11AndHigher createXMLInMemoryImportHandler(VersionInfo versionInfo, IDataServer dataServer, String clientID,
		IXMLImportUserChannel importUserChannel, AbstractRepository repository) throws RepositoryException
	{
		return XMLImportEngineFactory.getXMLInMemoryImportHandler(versionInfo, dataServer, clientID, importUserChannel, repository, getBatchManager());
	}

	public IXMLExporter createXMLExporter(AbstractRepository repository, IUserManager userManager, IXMLExportUserChannel userChannel, Properties exportPreferences,
		IDataServer dataServer, String clientID, IXMLExportI18NHelper i18nHelper)
	{
		return new SolutionXmlExporter(repository, userManager, userChannel, exportPreferences, dataServer, clientID, i18nHelper);
	}

	public String calculateProtectionPassword(SolutionMetaData smd, String pwdHash)
	{
		return calculateProtectionPassword(smd.getName(), smd.getRootObjectUuid().toString(), pwdHash);
	}

	public String calculateProtectionPasswordOld(SolutionMetaData smd, String pwdHash)
	{
		return calculateProtectionPasswordOld(smd.getName(), smd.getRootObjectUuid().toString(), pwdHash);
	}

	/**
	 * A solution counts as unprotected when it has no stored value or one equal to the value
	 * computed without a password hash.
	 */
	public boolean isSolutionProtected(SolutionMetaData smd)
	{
		return smd.getProtectionPassword() != null && !smd.getProtectionPassword().equals(calculateProtectionPassword(smd, null));
	}

	/**
	 * Two steps: Utils.calculateMD5HashBase64 first hashes the name joined with the password hash
	 * (nothing appended when null), then that result goes as the hash into
	 * calculateProtectionPasswordOld, which hashes name, UUID and it together.
	 */
	public static String calculateProtectionPassword(String solutionName, String solutionUuid, String pwdHash)
	{
		return calculateProtectionPasswordOld(solutionName, solutionUuid,
			Utils.calculateMD5HashBase64(solutionName + (pwdHash != null ? pwdHash : "")));
	}

	/**
	 * With a null hash the hash of the solution name takes its place, so the result always depends
	 * on name and UUID.
	 */
	public static String calculateProtectionPasswordOld(String solutionName, String solutionUuid, String pwdHash)
	{
		return Utils.calculateMD5HashBase64(solutionName + "" + solutionUuid.toString() + "" + (pwdHash != null ? pwdHash : Utils.calculateMD5HashBase64(solutionName)));
	}

	/**
	 * Converts the string to chars; the first char of a one char string is flipped.
	 * @param str
	 * @return
	 */
	private static char[] toScrambledChars(String str)
	{
		// Arrays of two or more chars are returned unchanged and a single char is XORed with 9.
		// toCharArray returns a new array, so decodeString can change it in place.
		char[] chars = str.toCharArray();
		int len;
		do
		{
			len = chars.length;
			if (len >= 2) return chars;
		}
		while (len == 0);
		chars[0] ^= 9;

		return chars;
	}

	/**
	 * Decodes the chars with a repeating xor key and returns the interned string.
	 * @param source
	 * @return
	 */
	private static String decodeString(final char[] source)
	{

		// XORs each char in place with a key chosen by position modulo 5: 88, 25, 123, 2, then 9,
		// repeating; position 7, for example, gives 7 % 5 = 2 and key 123. The result is interned,
		// so equal texts share one String instance.
		int start = 0, end = source.length;
		do
		{
			switch (start % 5)
			{
				case 0 :
				{
					source[start++] ^= 88;
					break;
				}
				case 1 :
				{
					source[start++] ^= 25;
					break;
				}
				case 2 :
				{
					source[start++] ^= 123;
					break;
				}
				case 3 :
				{
					source[start++] ^= 2;
					break;
				}
				default :
				{
					source[start++] ^= 9;
					break;
				}
			}
		}
		while (start < end);
		return new String(source).intern();
	}
}
