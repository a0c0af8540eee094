/*
 * Holds the running application server's state and drives its life cycle. main loads the settings
 * file, fills a fresh service registry and hands control to ApplicationServerStarter; the
 * package-private steps initLogging, initRepository, initRmiRegistry and startServices each read
 * services from that registry and store their results in fields here. startServices depends on
 * earlier steps: it uses teamRepository, which only initRepository sets, and it exports remote
 * objects only when initRmiRegistry has created a registry. releaseResources undoes this work in
 * roughly the reverse order. The remaining methods answer lookups for plugins, web clients and
 * remote callers: licences, solution protection hashes, external commands and repository access
 * rules.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.extension.DependencyMetadata;
import com.pritalia.extension.FileBasedExtensionProvider;
import com.pritalia.extension.VersionStringUtils;
import com.pritalia.j2db.protocol.media.MediaProtocolHandler;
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
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.scripting.annotations.AnnotationManagerReflection;
import com.pritalia.j2db.server.cluster.ClusterStatusMonitor;
import com.pritalia.j2db.server.dataprocessing.ClientHostAdapter;
import com.pritalia.j2db.server.dataprocessing.ClientInfoDecorator;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.dataprocessing.ClientProxyRegistry;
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
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.server.starter.WebServerStarter;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.server.util.ClientEventListener;
import com.pritalia.j2db.server.util.Log4JHTMLTableLayout;
import com.pritalia.j2db.server.util.SlidingWindowAppender;
import com.pritalia.j2db.server.xmlimport.SolutionXmlExporter;
import com.pritalia.j2db.server.xmlimport.XMLImportFactory;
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

public final class ApplicationServer implements IApplicationServerSingleton
{
	/**
	 * Process exit codes. shutDown(int) passes its code straight to System.exit once the shutdown
	 * hook is registered. main and the cluster licence check both use EXIT_ERROR.
	 */
	public static final int EXIT_STOP = 0;
	public static final int EXIT_ERROR = 1;
	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	public static final int EXIT_RESTART = 99;

	// encoded string table, decoded at class initialization
	private static final String[] STRINGS = {
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 0
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 8
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 16
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 24
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 32
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 40
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 48
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 56
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 64
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 72
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 80
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 88
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 96
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 104
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 112
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 120
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), // 128
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) // 136
	};

	/**
	 * @deprecated
	 */
	@Deprecated
	public static ApplicationServer getInstance()
	{
		// Returns whatever the shared registry holds. The cast fails with ClassCastException if
		// the registry holds another IApplicationServerSingleton implementation.
		return (ApplicationServer)ApplicationServerRegistry.get();
	}


	private Registry rmiRegistry;
	/**
	 * Starts at 1099, and initRmiRegistry overwrites it. After the retry loops there it holds the
	 * port actually bound, which can be above the configured one, and exportRemote reuses it for
	 * every exported object.
	 */
	private int rmiRegistryPort = 1099;
	/**
	 * Created in startServices. It supplies the client manager used by clientHost, both
	 * RepositoryAccess objects and the user manager, so every consumer must be built after it.
	 */
	private ClientProxyRegistry dataServer;
	private IPerfomanceRegistry performanceRegistry;
	private ClientHostAdapter clientHost;
	private BatchProcessManager batchManager;
	private ClusterStatusMonitor clusterStatusMonitor;
	/**
	 * Built once at construction from this instance, so getServerStatus works even before
	 * startServices has run.
	 */
	private final IServerStatus serverStatus = new ServerStatusImpl(this, null);
	/**
	 * Server-side access object, holding the real repository and the performance registry;
	 * getLocalRepository and getTeamRepository read through it.
	 */
	private RepositoryAccess repositoryAccess;
	/**
	 * Client-facing access object that wraps the repositories in adapters. bindRemoteServices
	 * exports this one, not repositoryAccess, over RMI.
	 */
	private RepositoryAccess clientRepositoryAccess;
	private IDeveloperRepository developerRepository;
	/**
	 * Non-null only after initRepository has opened the repository with team support enabled;
	 * isTeamStartup reports this.
	 */
	private ITeamRepository teamRepository = null;
	private ClassLoader baseClassLoader;
	private boolean developerStartup = false;
	/**
	 * Set when the instance is created, so getStartTime measures from construction, not from the
	 * end of startServices.
	 */
	private final long startTime = System.currentTimeMillis();
	static final String decodedKeyA = decode(toChars(""));
	static final String decodedKeyB = decode(toChars(""));

	/**
	 * Fixed to the local-server id. Calls the server makes on its own behalf, such as user manager
	 * checks, pass it as the caller id.
	 */
	private final String clientId = ClientProxyRegistry.LOCALSERVER_CLIENT_ID;

	private IUserManager userManager;
	/**
	 * Created in initRmiRegistry. It provides the socket factories for the registry and for each
	 * exportObject call, and is closed in releaseResources.
	 */
	private IRMIServerSocketFactoryFactory rmiSocketFactoryFactory;

	// set when incompatible extensions were found at startup
	private boolean incompatibleExtensions = false;

	/**
	 * Each licence query below delegates unchanged to the static ServerLicenseManager, which must
	 * already be initialised; startServices does this for server startups.
	 */
	public boolean checkRuntimeLicense(String username, String runtimePassword)
	{
		return ServerLicenseManager.checkRuntime(username, runtimePassword);
	}

	public boolean checkMobileLicense(String username, String mobilePassword)
	{
		return ServerLicenseManager.checkMobile(username, mobilePassword);
	}

	public boolean hasDeveloperLicense()
	{
		return ServerLicenseManager.hasDeveloperLicense();
	}

	@Override
	public boolean checkSolutionProtection(RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		// Hashes the solution's name and uuid with a null password. checkProtectionPassword then
		// compares this no-password hash with the stored protection value and returns true when
		// they differ.
		return checkProtectionPassword(rootObjectImportInfo, calculateProtectionPassword(rootObjectImportInfo.info.name,
			rootObjectImportInfo.info.elementInfo.uuid, null));
	}

	@Override
	public boolean checkSolutionPassword(RootObjectImportInfo rootObjectImportInfo, String password) throws RepositoryException
	{
		// Same comparison as above, but the hash includes the supplied password. A result of true
		// therefore means the stored value does not match this password.
		return checkProtectionPassword(rootObjectImportInfo, calculateProtectionPassword(rootObjectImportInfo.info.name, rootObjectImportInfo.info.elementInfo.uuid,
			password));
	}

	private boolean checkProtectionPassword(RootObjectImportInfo rootObjectImportInfo, String calculatedProtectionPassword) throws RepositoryException
	{
		// Needs repositoryAccess, so it works only after startServices has registered services.
		IRepository rep = getLocalRepository();
		// 281 is the content id of the protection password property
		ContentSpec.Element element = ((AbstractPersistFactory)rep).getContentSpec().getElementByContentID(281);
		// Without the property the method returns false whatever hash was passed in.
		if (rootObjectImportInfo.info.elementInfo.properties.get(new Integer(281)) != null)
		{
			String protectionPassword = ((RootObjectInfo.PropertyInfo)rootObjectImportInfo.info.elementInfo.properties.get(new Integer(281))).value;
			// The content spec gives the property's type id, which turns the stored string into
			// the typed value that is compared.
			String projectPassword = (String)((AbstractPersistFactory)rep).convertArgumentStringToObject(element.getTypeID(), protectionPassword);

			// Returns true only when the computed hash and the stored value differ.
			return !calculatedProtectionPassword.equals(projectPassword);
		}
		return false;
	}

	void initLogging() throws Exception
	{
		// Log4j is configured from the current settings before anything is logged, so the next
		// line already goes through the configured appenders.
		initLoggingSystem(getService(Settings.class).getAsProperties());
		Debug.log(STRINGS[0] + getPritaliaApplicationServerDirectory());
		// Sets a system property to a value from the table once logging is up.
		System.setProperty(STRINGS[2], STRINGS[1]);
	}

	CompactingRepository initRepository(boolean allowCreate) throws Exception
	{
		// Requires the IServerManagerInternal service to return a DatabaseServer as repository
		// server; any other type fails at this cast.
		Settings settings = getService(Settings.class);
		DatabaseServer repositoryServer = (DatabaseServer)getService(IServerManagerInternal.class).getRepositoryServer();
		try
		{
			CompactingRepository repository = repositoryServer.openRepository();
			// Team support needs both this flag to be true and the STRINGS[41] setting to equal
			// STRINGS[56]; a missing STRINGS[41] setting counts as a match because STRINGS[56] is
			// its default.
			boolean teamEnabled = Utils.getAsBoolean(settings.getProperty(STRINGS[54], String.valueOf(false)));
			if (teamEnabled && !STRINGS[56].equals(settings.getProperty(STRINGS[41], STRINGS[56])))
			{
				Debug.warn(STRINGS[58]);
				// Writes false back into the settings, so later readers of the flag see team
				// support as off and not just skipped.
				settings.setProperty(STRINGS[54], Boolean.FALSE.toString());
				teamEnabled = false;
			}
			if (teamEnabled)
			{
				// The same repository object is stored as teamRepository. bindRemoteServices then
				// sees both as identical and exports it only once.
				repository.enableTeamSupport();
				teamRepository = repository;
			}
			return repository;
		}
		catch (RepositoryException e)
		{
			// Error code 205 leads to creation only when allowCreate is true. Otherwise the
			// process exits, unless the STRINGS[55] system property is true, in which case the
			// caller receives null.
			if (e.getErrorCode() == 205)
			{
				if (allowCreate)
				{
					try
					{
						Debug.log(STRINGS[49]);
						System.out.println(STRINGS[49]);
						repositoryServer.createRepository();
						Debug.log(STRINGS[51]);
						System.out.println(STRINGS[51]);
					}
					catch (Exception ex)
					{
						System.err.println(STRINGS[53] + ex);
						Debug.error(STRINGS[48], ex);
						System.exit(1);
					}
					// When the STRINGS[55] system property is true, it is reset to STRINGS[10] and
					// the new repository is opened and returned. Otherwise the process ends with
					// exit code 0 right after creation.
					if (Utils.getAsBoolean(System.getProperty(STRINGS[55])))
					{
						System.setProperty(STRINGS[55], STRINGS[10]);
						return repositoryServer.openRepository();
					}
					System.exit(0);
					// Unreached after System.exit, but the compiler needs a return on this path.
					return null;
				}
				if (Utils.getAsBoolean(System.getProperty(STRINGS[55])))
				{
					return null;
				}
				System.err.println(STRINGS[47]);
				Debug.error(STRINGS[47]);
				System.exit(1);
				return null;
			}
			// Error code 204 always tries a create followed by an open. Only a failure during that
			// sequence stops the process with code 1.
			if (e.getErrorCode() == 204)
			{
				try
				{
					Debug.log(STRINGS[59]);
					System.out.println(STRINGS[59]);
					repositoryServer.createRepository();
					Debug.log(STRINGS[52]);
					System.out.println(STRINGS[52]);
					return repositoryServer.openRepository();
				}
				catch (Exception ex)
				{
					System.err.println(STRINGS[50] + ex);
					Debug.error(STRINGS[45], ex);
					System.exit(1);
					return null;
				}
			}
			// Any other repository error is logged twice and ends the process with code 1.
			Debug.error(STRINGS[46], e);
			Debug.error(STRINGS[57]);
			System.exit(1);
			return null;
		}
	}

	void startServices(boolean developerStartup, boolean serverStartup) throws Exception
	{
		// Static flag read by isStarting. The finally block below clears it and wakes threads
		// waiting on the class monitor, even when startup throws.
		starting = true;
		try
		{
			this.developerStartup = developerStartup;
			this.serverStartup = serverStartup;
			Settings settings = getService(Settings.class);

			// Licence state is initialised only for server startups; developer and other startups
			// skip it.
			if (serverStartup)
			{
				ServerLicenseManager.initAsServer(settings.getAsProperties());
			}
			final ScheduledExecutorService executor = getService(ScheduledExecutorService.class);
			IServerManagerInternal serverManager = getService(IServerManagerInternal.class);
			// Runs the connection checker once on the shared executor. It is submitted, not
			// scheduled, so it starts as soon as a pool thread is free.
			if (serverStartup) executor.execute(new ServerConnectionChecker(serverManager));
			IRepositoryFactory repositoryFactory = getService(IRepositoryFactory.class);
			IRemoteRepository repository = repositoryFactory.getRemoteRepository(serverManager, settings.getAsProperties());
			developerRepository = repositoryFactory.getDeveloperRepository(serverManager, settings.getAsProperties());

			boolean compactSourceObjects = false;

			// Developer startups always keep compactSourceObjects false; other startups read the
			// setting, which defaults to true.
			if (!developerStartup)
			{
				compactSourceObjects = Utils.getAsBoolean(settings.getProperty(STRINGS[64], String.valueOf(true)));
			}

			// Must come before clientHost, the user manager and both RepositoryAccess objects,
			// because each of them takes dataServer or its client manager.
			dataServer = new ClientProxyRegistry(serverManager, executor, settings.getAsProperties(), compactSourceObjects);

			// Applied right after the registry is built, so maintenance mode is in force before
			// any client can connect.
			restoreMaintenanceMode(settings, dataServer);

			// create internal clientHost
			clientHost = new ClientHostAdapter(dataServer.getClientManager());
			// getWebServerPort may read the server xml file here; it returns -1 when the port
			// cannot be determined.
			clientHost.getServerInfo().setWebServerPort(getWebServerPort());

			IUserManagerFactory userManagerFactory = getService(IUserManagerFactory.class);
			userManager = userManagerFactory.createUserManager(dataServer);

			if (serverStartup)
			{
				// The cluster monitor is created only for server startups; getClusterStatusMonitor
				// returns null in other modes.
				clusterStatusMonitor = ClusterStatusMonitor.getStatusMonitor(clientHost, settings.getProperty(STRINGS[68]));
				// When the value from getCheckInterval exceeds the licensed cluster count,
				// shutDown(EXIT_ERROR) ends the process through System.exit, and the steps below
				// never run.
				if (isRunningInCluster() && clusterStatusMonitor.getCheckInterval() > ServerLicenseManager.getClusterLicenseCount())
				{
					String errorMsg = STRINGS[65] + ServerLicenseManager.getClusterLicenseCount() + STRINGS[67];
					Debug.error(errorMsg);
					System.out.println(errorMsg);

					// Shutdown the server
					shutDown(EXIT_ERROR);
				}
			}

			IPluginManagerInternal plugingManager = getService(IPluginManagerInternal.class);

			// A plugin manager registered earlier is reused. Otherwise one is built on the base
			// class loader, so setBaseClassloader must be called before this point for that loader
			// to take effect.
			if (plugingManager == null)
			{
				plugingManager = new ExtensionPluginManager(getBaseClassLoader());
				serviceRegistry.registerService(IPluginManagerInternal.class, plugingManager);
			}

			performanceRegistry = new PerformanceRegistry();
			// The first access object gets the raw repository and a new performance registry. The
			// second wraps the repository, the team repository when one exists, and the client
			// host in adapters and has no performance registry. registerServices needs the plugin
			// manager registered just above, because it calls initServerPlugins.
			registerServices(new RepositoryAccess(repository, teamRepository, dataServer, clientHost, userManager, dataServer.getClientManager(), performanceRegistry),
				new RepositoryAccess(new RemoteRepositoryAdapter(repository),
					teamRepository == null ? null : new TeamRepositoryAdapter(teamRepository), this.dataServer, new ClientInfoDecorator(clientHost,
						dataServer.getClientManager()), userManager, this.dataServer.getClientManager(), null));

			// Client plugins load only after registerServices has run; the manager is then also
			// registered under the public IPluginManager type.
			plugingManager.loadClientPlugins(null);
			serviceRegistry.registerService(IPluginManager.class, plugingManager);

			if (serverStartup)
			{
				// Loads every solution's media into memory, then starts the batch processes, runs
				// the startup task and attaches the config listener.
				// loadAllSolutionsCompletelyInMem needs repositoryAccess, which registerServices
				// has just set.
				loadAllSolutionsCompletelyInMem();
				getBatchManager().startAllProcesses();

				new StartupTask(this).run();

				getServerManager().addServerConfigListener(new ServerConfigListener(getServerManager()));
			}

			MessagesResourceBundle.setApplicationServerLoader(new MessagesLoader(this));

			// set up the cache size of the internalizer
			initializeInternalizer(settings);

			// Sets a JVM-wide java.security property from the table; it affects every security
			// provider lookup in the process.
			Security.setProperty(STRINGS[69], STRINGS[66]);

			if (serverStartup)
			{
				// Extension checks and the media URL handler apply to server startups only.
				checkExtensionCompatibility();
				registerMediaProtocolHandler();
			}

			// Remote binding happens only when initRmiRegistry has created a registry before this
			// call; otherwise nothing is exported.
			if (rmiRegistry != null)
			{
				bindRemoteServices();
			}
		}
		finally
		{
			// The lock is taken only to call notifyAll, which Java requires to hold the monitor
			// being notified.
			synchronized (ApplicationServer.class)
			{
				starting = false;
				ApplicationServer.class.notifyAll();
			}
		}
	}

	private void registerServices(RepositoryAccess rp, RepositoryAccess rpClient)
	{
		// Both fields are set before anything else here, because the adapters and plugin
		// initialisation below read them through this object.
		repositoryAccess = rp;
		clientRepositoryAccess = rpClient;

		// The IApplicationServer service wraps the server-side access object. The RMI binding in
		// bindRemoteServices uses the client-side one.
		serviceRegistry.registerService(IApplicationServer.class, new ApplicationServerAdapter(this, repositoryAccess, null));
		if (developerStartup)
		{
			// The debug login service exists only for developer startups.
			serviceRegistry.registerService(IDebugApplicationServer.class, new DebugServerLogin(this, rp, null));
		}

		getPluginManager().initServerPlugins(getServerAccess());
		try
		{
			Settings settings = getService(Settings.class);
			// Builds a file path under the server directory from three table entries. When the
			// file is readable, its parsed entries are registered as MIME types on the local
			// repository.
			File file = new File(settings.getProperty(STRINGS[18]) + File.separator + STRINGS[85] + File.separator + STRINGS[88] +
				File.separator + STRINGS[87]);
			if (file.canRead())
			{
				SolutionFileParser parser = new SolutionFileParser();
				((AbstractRepository)getLocalRepository()).registerMimeTypes(parser.parseFile(file));
			}
		}
		catch (Exception e)
		{
			// A missing or unreadable MIME file is skipped silently; only a parse or registration
			// error is logged, and startup continues.
			Debug.error(STRINGS[86], e);
		}
	}

	private static void registerMediaProtocolHandler()
	{
		try
		{
			// Takes the parent package of MediaProtocolHandler, because the JDK looks up URL
			// handlers in a sub-package named after each protocol under each listed package.
			String protocolHandlerPackage = MediaProtocolHandler.class.getPackage().getName();
			protocolHandlerPackage = protocolHandlerPackage.substring(0, protocolHandlerPackage.lastIndexOf('.'));
			String pkgs = System.getProperty(STRINGS[9], "");
			// The package is appended only when it is absent, so repeated startups within one JVM
			// do not grow the property.
			if (pkgs.indexOf(protocolHandlerPackage) == -1)
			{
				if (pkgs.length() != 0) pkgs += "";
				pkgs += protocolHandlerPackage;
				System.setProperty(STRINGS[9], pkgs);
			}
		}
		catch (RuntimeException e)
		{
			Debug.warn(STRINGS[8] + e.getMessage());
			Debug.trace(e);
		}
	}

	private static void restoreMaintenanceMode(Settings settings, ClientProxyRegistry dataServer)
	{
		// The two settings are ORed, so either one being true puts the server in maintenance mode.
		boolean isStillInMaintenanceMode = false;

		isStillInMaintenanceMode |= Utils.getAsBoolean(settings.getProperty(STRINGS[93], STRINGS[10]));
		isStillInMaintenanceMode |= Utils.getAsBoolean(settings.getProperty(STRINGS[94], STRINGS[10]));

		// The second key is read once and then removed. When either key was set, the first key is
		// written as true and saved, so the mode persists under that key alone. Example: first
		// false, second true → mode on, second key dropped, first key saved as true.
		if (settings.remove(STRINGS[94]) != null)
		{
			if (isStillInMaintenanceMode) settings.setProperty(STRINGS[93], Boolean.toString(true));
			try
			{
				settings.save();
			}
			catch (Exception e)
			{
				// A failed save is only logged; the maintenance mode still applies to this run.
				Debug.error(e);
			}

		}

		dataServer.setServerMaintenanceMode(isStillInMaintenanceMode);

	}


	private static void initializeInternalizer(Settings settings)
	{
		// migrate an older setting to the cache size setting
		String useWeakRefs = settings.getProperty(STRINGS[11]);
		if (useWeakRefs != null)
		{
			if (useWeakRefs.equals(STRINGS[10]))
			{
				settings.setProperty(STRINGS[13], "");
			}
			settings.remove(STRINGS[11]);
			try
			{
				settings.save();
			}
			catch (Exception e)
			{
			}
		}
		// A missing size key gets the STRINGS[12] default written into the settings, so later
		// reads and saves see an explicit value.
		if (!settings.containsKey(STRINGS[13]))
		{
			settings.setProperty(STRINGS[13], STRINGS[12]);
		}
		// The internalizer cache limit is set from the final value. releaseResources resets it to
		// 0.
		Internalize.setMaxSize(Utils.getAsInteger(settings.getProperty(STRINGS[13], STRINGS[12])));
	}

	/**
	 * Private and reached from no method in this class. It compares the session count against 90%
	 * of the licensed maximum and, if an alert address is configured, calls a remote service found
	 * by name.
	 */
	private void notifyLicenseLimit()
	{
		Settings settings = getService(Settings.class);
		String alertAddress = settings.getProperty(STRINGS[83]);
		int userCount = clientHost.getSessionCount();
		if (ServerLicenseManager.hasUnlimitedWebLicenses())
		{
			// With unlimited web licences the count of running clients replaces the session count.
			userCount = clientHost.getRunningCount();
		}
		// Rounds the 90% threshold up. Example: a maximum of 50 gives 45, so 45 users stay below
		// it and 46 trigger the alert.
		boolean limitExceeded = userCount > (int)Math.ceil(Math.abs(ServerLicenseManager.getMaxUserCount() * 0.90));

		if (alertAddress != null && dataServer != null && limitExceeded)
		{
			Remote service = getRemoteService(STRINGS[78]);

			if (service != null)
			{
				try
				{
					String appName = System.getProperty(STRINGS[81]);

					Method method = null;
					Method[] methods = service.getClass().getMethods();

					// Picks the first public method whose name matches STRINGS[84]; its parameter
					// list must accept the nine arguments passed below.
					for (Method m : methods)
					{
						if (STRINGS[84].equals(m.getName()))
						{
							method = m;
							break;
						}
					}

					// The sender is built from the text after the first '@' of the alert address.
					// Without an '@', indexOf gives -1 and the whole address is used.
					int idx = alertAddress.indexOf('@');

					String smtpServer = alertAddress.substring(idx + 1);
					String from = STRINGS[73] + smtpServer + '>';

					int numUsers = clientHost.getSessionCount();
					// Uses the live session count even when the threshold above used the running
					// count. Example: 40 sessions of a maximum of 50 give 0.8 × 100, reported as
					// 80.
					int percent = (int)Math.ceil((float)numUsers / (int)Math.ceil(Math.abs(ServerLicenseManager.getMaxUserCount())) * 100);

					StringBuilder sbMessage = new StringBuilder(400);
					sbMessage.append(STRINGS[74]);
					sbMessage.append(appName != null ? '(' + appName + ')' : "");
					sbMessage.append('\n');
					sbMessage.append(STRINGS[72]);
					sbMessage.append(InetAddress.getLocalHost().getHostName());
					sbMessage.append('(');
					sbMessage.append(InetAddress.getLocalHost().getHostAddress());
					sbMessage.append(')');
					sbMessage.append(STRINGS[82]);
					sbMessage.append(percent);
					sbMessage.append(STRINGS[71]);
					sbMessage.append(numUsers);
					sbMessage.append(STRINGS[76]);
					sbMessage.append(ServerLicenseManager.getMaxUserCount());
					sbMessage.append(STRINGS[79]);
					sbMessage.append(STRINGS[80]);
					sbMessage.append(STRINGS[70]);
					sbMessage.append(STRINGS[77]);

					String message = sbMessage.toString();

					// The message goes out under the local-server client id; any reflection or
					// remote failure ends in the catch below and is only logged.
					method.invoke(service, new Object[] { ClientProxyRegistry.LOCALSERVER_CLIENT_ID, alertAddress, from, STRINGS[75], message, null, null, null, null });
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
	}

	public void loadAllSolutionsCompletelyInMem()
	{
		try
		{
			// 43 is the root object type of solutions
			RootObjectMetaData[] solutionMetaDatas = repositoryAccess.getRepository().getRootObjectMetaDatasForType(43);
			for (RootObjectMetaData aoClass : solutionMetaDatas)
			{
				try
				{
					// Import-hook solutions are skipped, so their media are not pinned in memory.
					if (!SolutionMetaData.isImportHook((SolutionMetaData)aoClass))
					{
						makeMediaPermanent((Solution)repositoryAccess.getRepository().getActiveRootObject(aoClass.getRootObjectId()));
					}
				}
				catch (Exception e)
				{
					Debug.error(STRINGS[21] + aoClass.getName() + STRINGS[19], e);
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[20], e);
		}
	}

	private static void makeMediaPermanent(Solution solution)
	{
		// Only the solution's own media are walked; the false argument is passed through to
		// getMedias.
		Iterator it = solution.getMedias(false);
		while (it.hasNext())
		{
			Media m = (Media)it.next();
			m.getMediaData();// ensure the data is loaded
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
		Settings settings = getService(Settings.class);
		return settings.getProperty(STRINGS[18]);
	}


	private volatile int webServerPort = -1;

	/**
	 * Get the port the web server is running on, as configured in the server xml file.
	 *
	 * @return the port or -1 when it could not be determined
	 */
	@Override
	public int getWebServerPort()
	{
		// -1 means unknown, so the server xml is read on each call until a port is found. After
		// that the cached value is returned without touching the file.
		if (webServerPort == -1)
		{
			File f = WebServer.getServerXmlFile();
			if (!f.exists())
			{
				// The missing file is an error only when the STRINGS[85] directory exists under
				// the server directory. Otherwise a trace is written, and the port stays -1 in
				// both cases.
				if (new File(getPritaliaApplicationServerDirectory(), STRINGS[85]).exists())
				{
					Debug.error(STRINGS[89] + f.getPath(), null);
					return webServerPort;
				}
				Debug.trace(STRINGS[90]);
			}
			else
			{
				webServerPort = WebServer.getHTTPPort();
			}
		}
		return webServerPort;
	}

	public void setWebServerPort(int port)
	{
		// The port is written to the server xml through WebServer and cached. Without the file,
		// nothing changes and getWebServerPort keeps its old answer.
		File f = WebServer.getServerXmlFile();
		if (!f.exists())
		{
			Debug.error(STRINGS[90], null);
			return;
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
		// True only after initRepository enabled team support.
		if (teamRepository != null)
			return true;
		else
			return false;
	}

	private boolean serverStartup;

	public boolean isServerStartup()
	{
		return serverStartup;
	}


	@Override
	public IServerManagerInternal getServerManager()
	{
		return getService(IServerManagerInternal.class);
	}

	public ClusterStatusMonitor getClusterStatusMonitor()
	{
		return clusterStatusMonitor;
	}

	public boolean isRunningInCluster()
	{
		return ClusterStatusMonitor.isRunningClustered();
	}

	@Override
	public BatchProcessManager getBatchManager()
	{
		// Created on first use and reused afterwards. startServices and the XML import handler
		// both go through this getter.
		if (batchManager == null)
		{
			batchManager = new BatchProcessManager();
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
		return rmiRegistryPort;
	}

	void initRmiRegistry() throws Exception
	{
		Settings settings = getService(Settings.class);


		// A non-empty hostname setting is copied into the system property of the same name before
		// any remote object is exported.
		String hostname = settings.getProperty(STRINGS[32], "");
		if (!"".equals(hostname))
		{
			System.setProperty(STRINGS[32], hostname);
		}
		// When the codebase setting is non-empty, the system property STRINGS[43] is set to it
		// with STRINGS[26] appended.
		String codebase = settings.getProperty(STRINGS[34], STRINGS[40]);
		if (!"".equals(codebase) && !"".equals(codebase))
		{
			System.setProperty(STRINGS[43], codebase + STRINGS[26]);
		}
		rmiRegistryPort = Utils.getAsInteger(settings.getProperty(STRINGS[36]));
		boolean ssl = Utils.getAsBoolean(settings.getProperty(STRINGS[39], STRINGS[1]));

		// A port setting of 0 falls back to 1099.
		if (rmiRegistryPort == 0) rmiRegistryPort = 1099;//default

		boolean rmi_enabled = Utils.getAsBoolean(settings.getProperty(STRINGS[38], STRINGS[1]));

		// The registry is created at most once per instance; later calls, or calls with RMI
		// disabled, only log and record the port.
		if (rmiRegistry == null && rmi_enabled)
		{
			boolean factoryclass_found = false;
			if (!factoryclass_found)
			{
				try
				{
					String factoryClassName = settings.getProperty(STRINGS[33], STRINGS[28]);
					if (factoryClassName != null)
					{
						Class< ? extends IRMIServerSocketFactoryFactory> clazz = null;
						try
						{
							SSLContext sslContext = null;
							// An SSL context is built from the settings only when the STRINGS[27]
							// setting is true; otherwise the factory receives null.
							if (Utils.getAsBoolean(settings.getProperty(STRINGS[27], STRINGS[10])))
							{
								sslContext = SecuritySupport.getSSLContext(settings.getAsProperties());
							}
							// The factory class is loaded through the web server's class loader
							// when one is available, and through this class's loader otherwise.
							ClassLoader cl = WebServer.getCatalinaClassLoader();
							if (cl == null) cl = this.getClass().getClassLoader();
							clazz = (Class< ? extends IRMIServerSocketFactoryFactory>)Class.forName(factoryClassName.trim(), true, cl);
							// The factory class must have a public constructor taking (SSLContext,
							// boolean, int, String); a missing one is caught below and logged.
							Constructor< ? extends IRMIServerSocketFactoryFactory> c = clazz.getConstructor(new Class[] { SSLContext.class, boolean.class,
								int.class, String.class });
							int tries = 0;
							// on failure try the next port
							while (rmiSocketFactoryFactory == null && tries++ < 10)
							{
								try
								{
									rmiSocketFactoryFactory = c.newInstance(new Object[] { sslContext, new Boolean(ssl), new Integer(rmiRegistryPort),
										settings.getProperty(STRINGS[41], STRINGS[44]) });
								}
								catch (Exception e)
								{
									rmiRegistryPort++;
								}
							}
						}
						catch (Exception e)
						{
							Debug.error(STRINGS[37], e);
						}
					}

				}
				catch (Exception e)
				{
					Debug.trace(e);
				}
			}
			// Reached whenever no factory was built, whether the class could not be loaded or all
			// ten ports failed; startup stops with IllegalStateException.
			if (rmiSocketFactoryFactory == null)
			{
				String message = STRINGS[30] + rmiRegistryPort;
				Debug.error(message);
				throw new IllegalStateException(message);
			}

			boolean bound = false;
			int tries = 0;
			// The registry gets ten more tries on rising ports, using the factory's client and
			// server socket factories, so the bound port can move past the one the factory was
			// built with.
			while (tries < 10 && !bound)
			{
				try
				{
					tries++;
					rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort, rmiSocketFactoryFactory.getClientSocketFactory(),
						rmiSocketFactoryFactory.getServerSocketFactory());
					bound = true;
				}
				catch (RemoteException e)
				{
					bound = false;
					Debug.error(STRINGS[42] + rmiRegistryPort + STRINGS[31] + e);
					rmiRegistryPort++;
				}
			}
			if (!bound)
			{
				throw new IllegalStateException(STRINGS[42] + rmiRegistryPort);
			}
		}

		Debug.log(STRINGS[29] + rmiRegistryPort);
		// The port actually bound is written to the STRINGS[35] setting, so later readers of the
		// settings see it instead of the configured value.
		settings.setProperty(STRINGS[35], Integer.toString(rmiRegistryPort));
	}

	private void bindRemoteServices() throws RemoteException, AccessException
	{
		// Built on the client-side access object, so remote callers reach the repository only
		// through the adapters created in startServices.
		RemoteServerAdapter remoteServerAdapter = new RemoteServerAdapter(this, clientRepositoryAccess, null, null);

		// Each exported object shares the registry's port and socket factories and is tracked in
		// exportedRemotes for unexporting at shutdown.
		exportRemote(dataServer);
		exportRemote(clientRepositoryAccess.getClientHost());
		exportRemote(userManager);

		exportRemote(clientRepositoryAccess.getRepository());
		// The team repository is exported separately only when it is a different object; exporting
		// the same object twice fails in RMI.
		if (clientRepositoryAccess.getTeamRepository() != null && clientRepositoryAccess.getRepository() != clientRepositoryAccess.getTeamRepository())
		{
			exportRemote(clientRepositoryAccess.getTeamRepository());
		}

		exportRemote(clientRepositoryAccess);
		exportRemote(remoteServerAdapter);

		// Only the adapter is bound by name in the registry; the other exported objects are
		// reached through references it hands out.
		if (rmiRegistry != null) rmiRegistry.rebind(IApplicationServer.class.getName(), remoteServerAdapter);

		IServerManagerInternal serverManager = getService(IServerManagerInternal.class);
		// Every server name returned with these flags is looked up and exported. exportRemote
		// skips database servers that fail the client-access check.
		String[] serverNames = serverManager.getServerNames(true, false, false, false);
		for (String element : serverNames)
		{
			exportRemote(serverManager.getServer(element, true, false));
		}

		// The listener is installed after the initial export pass; the server manager calls it for
		// servers enabled later.
		serverManager.setServerEnableListener(new ServerEnableListener(this));
	}

	public String getClientRmiSocketFactoryFactory()
	{
		// These three getters return null until initRmiRegistry has built the factory.
		if (rmiSocketFactoryFactory != null) return rmiSocketFactoryFactory.getClientSocketFactoryFactoryName();
		return null;
	}

	public String[] getClientRmiSocketFactoryLibraries()
	{
		if (rmiSocketFactoryFactory != null) return rmiSocketFactoryFactory.getClientRmiSocketFactoryLibraries();
		return null;
	}

	public Pair<String, String>[] getClientRmiSocketFactorySettings()
	{
		if (rmiSocketFactoryFactory != null) return rmiSocketFactoryFactory.getClientRmiSocketFactorySettings();
		return null;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void registerService(String name, Remote service) throws RemoteException
	{
		// The service is registered even when no RMI registry exists; in that case exportRemote
		// records nothing.
		serviceRegistry.registerService(name, service);
		exportRemote(service);
	}

	private final Set<Remote> exportedRemotes = Collections.synchronizedSet(new HashSet<Remote>());

	private void exportRemote(Remote remote) throws RemoteException
	{
		// A database server whose name fails isClientRepositoryAccessAllowed is never exported;
		// the call returns without error.
		if (remote instanceof DatabaseServer && !isClientRepositoryAccessAllowed(((DatabaseServer)remote).getName()))
		{
			Debug.trace(STRINGS[24]);
			return;
		}
		// Client event listeners are rejected with IllegalArgumentException before any export.
		if (remote instanceof ClientEventListener)
		{
			throw new IllegalArgumentException(STRINGS[23] + remote.getClass());
		}
		// Without a registry nothing is exported or tracked, so releaseResources has nothing to
		// unexport.
		if (rmiRegistry != null)
		{
			UnicastRemoteObject.exportObject(remote, rmiRegistryPort, rmiSocketFactoryFactory.getClientSocketFactory(),
				rmiSocketFactoryFactory.getServerSocketFactory());
			exportedRemotes.add(remote);
		}
	}


	@Override
	public void setServerProcess(String clientId)
	{
		// Unknown client ids are ignored.
		ClientProxy cp = clientHost.getClientProxy(clientId);
		if (cp != null)
		{
			cp.setLocal(true);
		}
	}

	public boolean isServerProcess(String clientId)
	{
		ClientProxy clientProxy = getClientHost().getClientProxy(clientId);
		if (clientProxy != null && clientProxy.isLocal())
		{
			return true;
		}
		return false;
	}



	public boolean isAuthenticated(String clientId)
	{
		// The local server id always counts as authenticated. Other ids need a proxy with a user
		// uid, but only when the STRINGS[17] setting, default STRINGS[1], parses as true;
		// otherwise every id passes.
		if (!ClientProxyRegistry.LOCALSERVER_CLIENT_ID.equals(clientId) &&
			Boolean.parseBoolean(Settings.getInstance().getProperty(STRINGS[17], STRINGS[1])))
		{
			ClientProxy clientProxy = getClientHost().getClientProxy(clientId);
			return clientProxy != null && clientProxy.getClientInfo().getUserUid() != null;
		}
		return true;
	}

	public IServerAccess getServerAccess()
	{
		// Created on first call and reused afterwards.
		if (serverAccess == null)
		{
			serverAccess = new ApplicationServerAccess(this);
		}
		return serverAccess;
	}

	public Remote getRemoteService(String name)
	{
		return (Remote)serviceRegistry.getService(name);
	}

	public void alertClients(String alertText)
	{
		clientHost.alertClient(alertText);
	}

	@Override
	public String checkDefaultPritaliaAuthorisation(Object username, Object password)
	{
		// Returns the user uid, or null when either argument is null, the check throws, the
		// password is wrong, or the user belongs to no group.
		String uid = null;
		try
		{
			if (username != null && password != null) uid = getUserManager().checkPasswordForUserName(getClientId(), username.toString(),
				password.toString());
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		// Each failed check, including a null argument, holds the calling thread for three seconds
		// before null is returned; an interrupt cuts the wait short.
		if (uid == null)
		{
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
			}
		}
		else
		{
			try
			{
				String[] groups = getUserManager().getUserGroups(getClientId(), uid);
				// A correct password is still refused when the user has no groups; a null group
				// array counts as empty.
				if (groups == null || groups.length <= 0)
				{
					Debug.log(STRINGS[96] + username + STRINGS[95]);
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
		}
		return uid;
	}

	public void shutDown(int returnCode)
	{
		// Each call adds a new hook that runs ShutdownHookTask while System.exit brings the JVM
		// down.
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHookTask(this)));

		System.exit(returnCode);
	}

	public void startWebServer() throws Exception
	{
		// bind the data sources after a delay
		getExecutor().schedule(new JndiDataSourceBinder(null), 5, TimeUnit.SECONDS);
		// A starter registered in the service registry takes priority; otherwise the static
		// WebServer is started directly.
		WebServerStarter starter = (WebServerStarter)serviceRegistry.getService(WebServerStarter.class);
		if (starter != null)
		{
			starter.start();
		}
		else
		{
			WebServer.startWebServer();
		}
	}

	private void releaseResources()
	{
		try
		{
			// Connected clients are shut down first, while the user manager and database servers
			// they may use are still open.
			if (clientHost != null)
			{
				clientHost.shutDownServer();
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
		// The server manager, plugin manager, bean manager and look-and-feel manager are each
		// disposed, then removed from the registry, so a later startup in the same JVM gets fresh
		// instances.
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
		IPluginManagerInternal plm = getService(IPluginManagerInternal.class);
		if (plm != null)
		{
			try
			{
				plm.flushCachedItems();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			plm = null;
			serviceRegistry.ungetService(IPluginManagerInternal.class);
		}

		// Clears PluginManager's static state independently of the instance released above.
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

		// The form template cache is cleared only when a web client session factory is registered.
		if (getService(IWebClientSessionFactory.class) != null)
		{
			TemplateGenerator.clearFormCache();
		}

		ScheduledExecutorService executor = getService(ScheduledExecutorService.class);
		if (executor != null)
		{
			try
			{
				// shutdownNow cancels queued tasks, including a JndiDataSourceBinder still waiting
				// for its delay.
				executor.shutdownNow();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			executor = null;
			serviceRegistry.ungetService(ScheduledExecutorService.class);
		}

		if (rmiRegistry != null)
		{
			boolean b;
			String debugString = "";
			// Every tracked remote is force-unexported. The registry itself follows, and the set
			// is cleared only when that last step succeeds.
			for (Remote remote : exportedRemotes)
			{
				try
				{
					b = UnicastRemoteObject.unexportObject(remote, true);
					debugString = STRINGS[139] + remote + STRINGS[143] + b;
					Debug.log(debugString);
				}
				catch (NoSuchObjectException e)
				{
					Debug.error(e);
				}
			}
			try
			{
				b = UnicastRemoteObject.unexportObject(rmiRegistry, true);
				debugString = STRINGS[142] + b;
				Debug.log(debugString);
				rmiRegistry = null;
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
				// Closed after all exports are gone, because the exported objects use its server
				// sockets; Throwable is caught so errors here do not stop the remaining clean-up.
				rmiSocketFactoryFactory.close();
			}
			catch (Throwable e)
			{
				Debug.error(e);
			}
		}

		if (dataServer != null)
		{
			dataServer = null;
		}
		if (repositoryAccess != null)
		{
			repositoryAccess = null;
		}


		// The STRINGS[141] UI default is removed unless the STRINGS[140] system property equals
		// STRINGS[1].
		if (!STRINGS[1].equals(System.getProperty(STRINGS[140])))
		{
			UIManager.getDefaults().remove(STRINGS[141]);
		}
		// A size of 0 is written to the internalizer limit that initializeInternalizer set.
		Internalize.setMaxSize(0);

		MessagesResourceBundle.setApplicationServerLoader(null);
		AnnotationManagerReflection.flushCachedItems();
		// The starter releases its services only after all of the above, so nothing used earlier
		// in this method is removed too soon.
		serverStarter.releaseServices();
		ColumnType.clearInstances();
		MethodTemplate.clearTemplates();
		ServerConfig.clearTemplates();
	}

	@Override
	public void shutDown()
	{
		// stop the web server first
		try
		{
			// The web server is stopped before releasing resources. A failure is logged and the
			// release still runs.
			WebServer.stopWebServer();
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[92], e);
		}

		releaseResources();
	}

	@Override
	public String getClientId()
	{
		return clientId;
	}


	private void checkExtensionCompatibility()
	{
		try
		{
			String serverDir = getPritaliaApplicationServerDirectory();
			// Only a STRINGS[101] directory under the server directory is scanned; without it the
			// flag stays false.
			File extensionsDir = new File(serverDir, STRINGS[101]);
			if (extensionsDir.exists())
			{
				FileBasedExtensionProvider provider = new FileBasedExtensionProvider(extensionsDir, true, null);
				DependencyMetadata[] allProvidedExtensions = provider.getAllAvailableExtensions();
				if (allProvidedExtensions != null)
				{
					for (DependencyMetadata dependencyMetadata : allProvidedExtensions)
					{
						// Extensions that declare no dependency are skipped. Each incompatible one
						// is logged with the current version and its allowed minimum and maximum,
						// and sets the flag read by hadIncompatibleExtensionsWhenStarted.
						if (dependencyMetadata.getPritaliaDependency() != null && !dependencyMetadata.getPritaliaDependency().isCompatibleVersion())
						{
							// remember that an incompatible extension was found on startup
							Debug.warn(
								STRINGS[100] + dependencyMetadata.extensionName + STRINGS[97] +
									VersionStringUtils.getCurrentPritaliaVersion() + STRINGS[99] + dependencyMetadata.getPritaliaDependency().minVersion +
									STRINGS[98] + dependencyMetadata.getPritaliaDependency().maxVersion + "");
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

	private static boolean starting;

	public boolean isStarting()
	{
		// Reads a static field, so the answer applies to every instance in the JVM.
		return starting;
	}

	public boolean hadIncompatibleExtensionsWhenStarted()
	{
		return incompatibleExtensions;
	}

	@Override
	public IBeanManagerInternal getBeanManager()
	{
		// The bean manager is created and registered on first request. It uses the plugin
		// manager's class loader, so the plugin manager must be registered first.
		IBeanManagerInternal beanManager = getService(IBeanManagerInternal.class);
		if (beanManager == null)
		{
			beanManager = createBeanManager(getPluginManager().getClassLoader());
			serviceRegistry.registerService(IBeanManagerInternal.class, beanManager);
		}
		return beanManager;
	}

	@Override
	public ServerBeanManager createBeanManager(ClassLoader cl)
	{
		ServerBeanManager bm = new ServerBeanManager(cl);
		bm.init();
		return bm;
	}

	@Override
	public ILAFManagerInternal getLafManager()
	{
		// Created on the base class loader, initialised and registered on first request;
		// releaseResources disposes it and removes it from the registry.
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
		return getService(IPluginManagerInternal.class);
	}

	@Override
	public ClientProxyRegistry getDataServer()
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

	/**
	 * @return the localJSFunctionPerformanceRegistry
	 */
	public IPerfomanceRegistry getLocalJSFunctionPerformanceRegistry()
	{
		try
		{
			// A RemoteException from the access object is logged and returned as null.
			return repositoryAccess.getFunctionPerfomanceRegistry();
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
		// Valid only after startServices has set repositoryAccess through registerServices.
		return repositoryAccess.getRepository();
	}

	public IDeveloperRepository getDeveloperRepository()
	{
		return developerRepository;
	}

	public ITeamRepository getTeamRepository()
	{
		return repositoryAccess.getTeamRepository();
	}

	private Map<String, HttpServlet> webServices;

	public Map<String, HttpServlet> getWebServices()
	{
		return webServices;
	}

	public void registerWebService(String name, HttpServlet servlet)
	{
		// The map is created on first registration; getWebServices returns null until then, and a
		// repeated name replaces the previous servlet.
		if (webServices == null)
		{
			webServices = new HashMap<String, HttpServlet>();
		}

		webServices.put(name, servlet);
	}

	public DataSource getDataSource(String name) throws Exception
	{
		IServerManagerInternal serverManager = getService(IServerManagerInternal.class);
		// The server found by name must be a DatabaseServer; an unknown name gives null.
		DatabaseServer ds = (DatabaseServer)serverManager.getServer(name);
		if (ds != null)
		{
			return ds.getDataSource();
		}
		return null;
	}

	public Connection getDBServerConnection(String data_source, String execute_user) throws Exception
	{
		// Null before startServices has created the data server.
		if (dataServer != null)
		{
			return dataServer.getConnection(data_source, execute_user);
		}
		return null;
	}

	public Object getNextSequence(String serverName, String tableName, String columnName) throws Exception
	{
		IServerManagerInternal serverManager = getService(IServerManagerInternal.class);
		DatabaseServer ds = (DatabaseServer)serverManager.getServer(serverName);
		if (ds != null)
		{
			return ds.getNextSequence(tableName, columnName);
		}
		return null;
	}

	public boolean activateSolutionMethodInClient(String clientid, String solutionName, String solutionMethod, StartupArguments arguments)
	{
		Settings settings = getService(Settings.class);
		// Disabled unless the STRINGS[22] setting, default STRINGS[1], is true. An unknown
		// solution name or any exception also gives false.
		if (Utils.getAsBoolean(settings.getProperty(STRINGS[22], STRINGS[1])))
		{
			try
			{
				// 43 is the root object type of solutions
				RootObjectMetaData md = getLocalRepository().getRootObjectMetaData(solutionName, 43);
				if (md == null) return false;
				return dataServer.activateSolutionMethodInClient(clientid, md.getRootObjectId(), solutionMethod, arguments);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		return false;
	}

	@Override
	public IDebugClientHandler getDebugClientHandler()
	{
		return getService(IDebugClientHandler.class);
	}

	public static void initLoggingSystem(Properties properties) throws Exception
	{
		// use default properties when no logging configuration is present
		boolean useDefaultLogProps = true;
		// Any key starting with STRINGS[105] means the caller supplied a log configuration, and
		// the defaults below are skipped.
		Iterator it = properties.keySet().iterator();
		while (it.hasNext())
		{
			String keyStr = (String)it.next();
			if (keyStr.startsWith(STRINGS[105]))
			{
				useDefaultLogProps = false;
			}
		}

		// replace an older appender and layout with ours
		String rootAppender = properties.getProperty(STRINGS[138] + CONFIG_SERVLET_APPENDER_NAME);
		// The two replacements run even for caller-supplied configurations; each swaps one class
		// name for SlidingWindowAppender or Log4JHTMLTableLayout.
		if (rootAppender != null && rootAppender.equals(STRINGS[135]))
			properties.setProperty(STRINGS[138] + CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
		String console_log_html = properties.getProperty(STRINGS[138] + CONFIG_SERVLET_APPENDER_NAME + STRINGS[133]);
		if (console_log_html != null && console_log_html.equals(STRINGS[137]))
			properties.setProperty(STRINGS[138] + CONFIG_SERVLET_APPENDER_NAME + STRINGS[133], Log4JHTMLTableLayout.class.getName());

		if (useDefaultLogProps)
		{
			// Fills a full default configuration. The servlet appender keys are built from
			// CONFIG_SERVLET_APPENDER_NAME, and the file path from the STRINGS[103] prefix and
			// LogDir.
			properties.setProperty(STRINGS[122], STRINGS[10]);

			properties.setProperty(STRINGS[138] + CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
			properties.setProperty(STRINGS[138] + CONFIG_SERVLET_APPENDER_NAME + STRINGS[133], Log4JHTMLTableLayout.class.getName());
			properties.setProperty(STRINGS[138] + CONFIG_SERVLET_APPENDER_NAME + STRINGS[129], STRINGS[136]);
			properties.setProperty(STRINGS[138] + CONFIG_SERVLET_APPENDER_NAME + STRINGS[130], STRINGS[110]);
			properties.setProperty(STRINGS[123], STRINGS[109]);
			properties.setProperty(STRINGS[127], STRINGS[109]);
			properties.setProperty(STRINGS[117], STRINGS[128]);
			properties.setProperty(STRINGS[108], STRINGS[118] + CONFIG_SERVLET_APPENDER_NAME);
			properties.setProperty(STRINGS[111], STRINGS[115]);
			properties.setProperty(STRINGS[120], STRINGS[125]);
			properties.setProperty(STRINGS[116], STRINGS[106]);
			properties.setProperty(STRINGS[134], STRINGS[126]);

			properties.setProperty(STRINGS[121], STRINGS[103] + LogDir + ("" + "") + File.separator + STRINGS[119]);

			properties.setProperty(STRINGS[114], STRINGS[132]);
			properties.setProperty(STRINGS[131], "");
			properties.setProperty(STRINGS[113], STRINGS[125]);
			properties.setProperty(STRINGS[112], STRINGS[124]);
		}

		String path = properties.getProperty(STRINGS[121]);
		String serverDir = properties.getProperty(STRINGS[18]);
		// Tags in the log file path are resolved against the server directory. The resolved path
		// is used only for this configure call.
		String processedPath = Text.processTags(path, new PropertyTagResolver(serverDir));

		properties.setProperty(STRINGS[121], processedPath);
		System.err.println(STRINGS[107] + processedPath);
		ClassLoader cl1;

		cl1 = null;
		try
		{
			// Log4j loads its appender classes through the thread context loader. That loader is
			// set to this class's loader for the call and restored in finally.
			cl1 = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(ApplicationServer.class.getClassLoader());
			PropertyConfigurator.configure(properties);
		}
		catch (Exception e)
		{
			// A configuration error is printed, not thrown, so startup continues and Debug.init
			// still runs.
			e.printStackTrace();
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(cl1);
		}


		// restore the unprocessed file name
		properties.setProperty(STRINGS[121], path);

		Debug.init();
	}

	void startExternalProcess()
	{
		Settings settings = getService(Settings.class);
		ScheduledExecutorService executor = getService(ScheduledExecutorService.class);
		String serverDir = getPritaliaApplicationServerDirectory();

		String cmd = settings.getProperty(STRINGS[14]);
		// The wait flag defaults to STRINGS[10]. Without a command setting nothing is started.
		boolean wait = Boolean.parseBoolean(settings.getProperty(STRINGS[15], STRINGS[10]));

		if (cmd != null && cmd.length() != 0)
		{
			String[] envParams = getEnvironment(cmd, serverDir);
			String[] cmdParts = getCmd(cmd, serverDir);

			if (wait)
			{
				try
				{
					// With the wait flag, the command runs in the server directory and this thread
					// blocks until it exits; a non-zero exit code is only logged.
					Process p = Runtime.getRuntime().exec(cmdParts, envParams, new File(serverDir));
					p.waitFor();
					int exitValue = p.exitValue();
					if (exitValue != 0)
					{
						Debug.log(STRINGS[16] + exitValue);
					}
					return;
				}
				catch (Exception e)
				{
					// If starting or waiting on the process throws, control falls through to the
					// background run below.
					Debug.error(e);
				}
			}
			// ProcessRunner runs the command on the shared executor, so this call returns at once.
			executor.execute(new ProcessRunner(this, cmdParts, envParams, serverDir));
		}
	}


	public void doNativeShutdown()
	{
		Settings settings = getService(Settings.class);
		doNativeShutdown(settings.getAsProperties(), getPritaliaApplicationServerDirectory());
	}

	/**
	 * Do a native shutdown
	 *
	 * @param settings the properties holding the shutdown command
	 * @param dir the working directory
	 */
	public static void doNativeShutdown(Properties settings, String dir)
	{
		// The STRINGS[25] command is started in the given directory and not waited for; start
		// failures are only logged.
		String cmd = settings.getProperty(STRINGS[25]);
		if (cmd != null && cmd.length() != 0)
		{
			String[] envParams = getEnvironment(cmd, dir);
			String[] cmdParts = getCmd(cmd, dir);
			try
			{
				Runtime.getRuntime().exec(cmdParts, envParams, new File(dir));
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	private static String[] getEnvironment(String cmd, String serverDir)
	{
		// STRINGS[6] placeholders become the server directory. The text after ENV_START holds the
		// environment entries.
		String envString = Utils.stringReplace(cmd, STRINGS[6], serverDir);
		String envParametersString = null;
		int idx;
		if ((idx = envString.indexOf(ENV_START)) != -1) envParametersString = envString.substring(idx + 1);
		String[] envParams = null;
		if (envParametersString != null)
		{
			// With STRINGS[103] markers present, each current environment variable whose marked
			// name appears in the entries has its value put in place of the marker and is not
			// copied separately. Every other variable is copied as key=value, and the split
			// entries are added after them.
			if (envParametersString.contains(STRINGS[103]))
			{
				List<String> env = new ArrayList<String>();
				Map<String, String> running_env = System.getenv();
				if (running_env != null)
				{
					for (String key : running_env.keySet())
					{
						String value = running_env.get(key);
						if (!envParametersString.contains(STRINGS[103] + key + STRINGS[103]))
						{
							env.add(key + '=' + value);
						}
						else
						{
							envParametersString = envParametersString.replace(STRINGS[103] + key + STRINGS[103], value);
						}
					}
					String[] keyValue = envParametersString.split(STRINGS[7]);
					for (String sKeyValue : keyValue)
					{
						env.add(sKeyValue);
					}
					envParams = env.toArray(new String[0]);
				}
			}
			else envParams = envParametersString.split(STRINGS[7]);
		}
		// Null when the command has no environment part; Runtime.exec then gives the child the
		// current process's environment.
		return envParams;
	}


	private static String[] getCmd(String cmd, String serverDir)
	{
		// The command part is everything before ENV_START, or the whole string when it is absent,
		// split by STRINGS[7] into program and arguments.
		String cmdString = Utils.stringReplace(cmd, STRINGS[6], serverDir);
		String cmdParametersString = null;
		int idx;
		if ((idx = cmdString.indexOf(ENV_START)) != -1)
		{
			cmdParametersString = cmdString.substring(0, idx);
		}
		else
		{
			cmdParametersString = cmdString;
		}
		String[] cmdParts = cmdParametersString.split(STRINGS[7]);
		return cmdParts;
	}

	@Override
	public ScheduledExecutorService getExecutor()
	{
		return getService(ScheduledExecutorService.class);
	}

	public IXMLImportEngine createXMLImportEngine(File file, AbstractRepository repository, IDataServer server, String clientId,
		IXMLImportUserChannel userChannel) throws RepositoryException
	{
		return XMLImportFactory.getXMLImportEngine(file, repository, server, clientId, userChannel);
	}

	public IXMLImportHandlerVersions11AndHigher createXMLInMemoryImportHandler(VersionInfo versionInfo, IDataServer server, String clientId,
		IXMLImportUserChannel userChannel, AbstractRepository repository) throws RepositoryException
	{
		// The handler shares this server's batch manager.
		return XMLImportFactory.getXMLInMemoryImportHandler(versionInfo, server, clientId, userChannel, repository, getBatchManager());
	}

	public IXMLExporter createXMLExporter(AbstractRepository repository, IUserManager userManager, IXMLExportUserChannel userChannel,
		Properties properties, IDataServer server, String clientId, IXMLExportI18NHelper i18nHelper)
	{
		return new SolutionXmlExporter(repository, userManager, userChannel, properties, server, clientId, i18nHelper);
	}

	public String calculateProtectionPassword(SolutionMetaData metaData, String password)
	{
		return calculateProtectionPassword(metaData.getName(), metaData.getRootObjectUuid().toString(), password);
	}

	public String calculateProtectionPasswordOld(SolutionMetaData metaData, String password)
	{
		return calculateProtectionPasswordOld(metaData.getName(), metaData.getRootObjectUuid().toString(), password);
	}

	public boolean isSolutionProtected(SolutionMetaData metaData)
	{
		// Protected means a stored value exists and differs from the hash computed with no
		// password.
		if (metaData.getProtectionPassword() != null && !metaData.getProtectionPassword().equals(calculateProtectionPassword(metaData, null)))
		{
			return true;
		}
		return false;
	}

	public static String calculateProtectionPassword(String name, String uuid, String password)
	{
		// Two-stage scheme: the password is first hashed together with the name, and the result is
		// fed to the older formula as its password. A null password hashes the name alone, so the
		// older formula's own null fallback is never reached from here.
		return calculateProtectionPasswordOld(name, uuid, Utils.calculateMD5HashBase64(name + (password != null ? password : "")));
	}

	public static String calculateProtectionPasswordOld(String name, String uuid, String password)
	{
		// The older formula hashes name, uuid and password together; with a null password it uses
		// the hash of the name instead.
		return Utils.calculateMD5HashBase64(name + "" + uuid.toString() + "" + (password != null ? password : Utils.calculateMD5HashBase64(name)));
	}

	public boolean hasAdministatorAccess(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String authorizationHeader = request.getHeader(STRINGS[61]);
		boolean isAdministrator = false;
		if (authorizationHeader != null)
		{
			// Drops the first six characters of the header and base64-decodes the rest into a
			// user:password pair. A header shorter than six characters throws out of this method.
			String encodedCredentials = authorizationHeader.substring(6);
			String credentials = new String(Utils.decodeBASE64(encodedCredentials));
			int idx = credentials.indexOf(':');
			// A colon at position 0, that is an empty user name, leaves isAdministrator false.
			if (idx > 0)
			{
				String username = credentials.substring(0, idx);
				String password = credentials.substring(idx + 1);
				try
				{
					String uid = userManager.checkPasswordForUserName(getClientId(), username, password);
					if (uid != null)
					{
						isAdministrator = ((IUserManagerInternal)userManager).checkIfUserIsAdministrator(getClientId(), uid);
					}
				}
				catch (PritaliaException e)
				{
					Debug.error(e);
				}
			}
		}
		// A 401 with a challenge header is sent only when the caller is not an administrator and
		// at least one administrator account exists. With no administrators defined, the method
		// returns true for every caller.
		if (!isAdministrator && ((IUserManagerInternal)userManager).checkIfAdministratorsAreAvailable(getClientId()))
		{
			response.setHeader(STRINGS[63], STRINGS[62]);
			response.sendError(401);
			return false;
		}
		return true;
	}

	public URL getResource(String name)
	{
		// Needs a ResourceProvider service in the registry.
		return getService(ResourceProvider.class).getResource(name);
	}

	public InputStream getResourceAsStream(String name)
	{
		return getService(ResourceProvider.class).getResourceAsStream(name);
	}

	private static final String ENV_START = "";

	@Override
	public void checkClientRepositoryAccess(String serverName) throws RepositoryException
	{
		// Fails with error code 320 after a warning when isClientRepositoryAccessAllowed rejects
		// the name.
		if (!isClientRepositoryAccessAllowed(serverName))
		{
			Debug.warn(STRINGS[104]);
			throw new RepositoryException(320);
		}
	}

	@Override
	public boolean isClientRepositoryAccessAllowed(String serverName)
	{
		// The only name ever refused is one equal to STRINGS[91] after lower-casing in the English
		// locale, and only while the global access flag is off.
		if (!isClientRepositoryAccessAllowed() && STRINGS[91].equals(Utils.toEnglishLocaleLowerCase(serverName)))
		{
			return false;
		}
		return true;
	}

	private static Boolean allowClientRepositoryAccess = null;

	@Override
	public boolean isClientRepositoryAccessAllowed()
	{
		// The setting is read once and kept in a static field, so later setting changes are not
		// seen, and the value is shared by every instance in the JVM.
		if (allowClientRepositoryAccess == null)
		{
			allowClientRepositoryAccess = Boolean.valueOf(Utils.getAsBoolean(getService(Settings.class)
				.getProperty(STRINGS[60], String.valueOf(false))));
		}
		return allowClientRepositoryAccess.booleanValue();
	}

	private final IServiceRegistry serviceRegistry;
	private final ApplicationServerStarter serverStarter;


	public ApplicationServerStarter getServerStarter()
	{
		return serverStarter;
	}

	private IServerAccess serverAccess;

	/**
	 * The registry must already hold Settings and a ScheduledExecutorService; without either,
	 * construction fails with IllegalStateException.
	 */
	ApplicationServer(IServiceRegistry serviceRegistry, ApplicationServerStarter serverStarter)
	{
		this.serviceRegistry = serviceRegistry;
		this.serverStarter = serverStarter;
		Settings settings = getService(Settings.class);
		ScheduledExecutorService executor = getService(ScheduledExecutorService.class);
		if (settings == null || executor == null)
			throw new IllegalStateException(STRINGS[102]);
	}


	public static String CONFIG_SERVLET_APPENDER_NAME = decode(toChars(""));


	/**
	 * The log directory.
	 */
	public static String LogDir = decode(toChars(""));

	/**
	 * Exactly one argument equal to STRINGS[5], in any case, marks a developer instance. A missing
	 * settings file ends the process with EXIT_ERROR before any service exists. The starter steps
	 * then run in the order init, RMI, start, web server. Any Throwable clears the registry and
	 * exits with EXIT_ERROR.
	 */
	public static void main(String args[]) throws Throwable
	{
		try
		{
			boolean developerInstance = args.length == 1 && args[0].equalsIgnoreCase(STRINGS[5]);
			System.setProperty(STRINGS[3], String.valueOf(developerInstance));
			Settings settings = Settings.getInstance();
			File settingsFile = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME);
			if (!settingsFile.exists())
			{
				Debug.error(STRINGS[4]);
				System.exit(ApplicationServer.EXIT_ERROR);
			}
			settings.loadFromFile(settingsFile);

			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			IServiceRegistry serviceRegistry = ApplicationServerRegistry.getServiceRegistry();
			IWebClientSessionFactory webClientSessionFactory = new WebClientSessionFactory();
			serviceRegistry.registerService(IWebClientSessionFactory.class, webClientSessionFactory);
			ApplicationServerStarter serverStarter = new ApplicationServerStarter(settings, serviceRegistry);
			serverStarter.setAppServerStartup(true);
			serverStarter.init();
			serverStarter.startRMIServer();
			serverStarter.start();
			serverStarter.startWebServer();
		}
		catch (Throwable t)
		{
			ApplicationServerRegistry.clear();
			Debug.error(t);
			System.exit(ApplicationServer.EXIT_ERROR);
		}
	}

	public <S> S getService(Class<S> c)
	{
		// Unchecked cast: the registry must store each service under the class it is looked up by.
		return (S)serviceRegistry.getService(c);
	}


	public void setBaseClassloader(ClassLoader classLoader)
	{
		this.baseClassLoader = classLoader;

	}

	/**
	 * A one-character input is XORed with 0x56 before decode applies its own key to index 0;
	 * longer inputs pass through unchanged.
	 */
	private static char[] toChars(String text)
	{
		char[] chars = text.toCharArray();
		if (chars.length == 1)
		{
			// single characters only get a fixed mask
			chars[0] ^= 0x56;
		}
		return chars;
	}

	/**
	 * Each character is XORed with a key chosen by its index modulo 5, from 10, 46, 4, 13 and 86;
	 * for example index 7 gives 7 % 5 = 2 and key 4. The array is changed in place, and the
	 * resulting string is interned.
	 */
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 10;
					break;
				case 1 :
					key = 46;
					break;
				case 2 :
					key = 4;
					break;
				case 3 :
					key = 13;
					break;
				default :
					key = 86;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
