/*
 * Runs the application server. main reads the settings file from the server directory, installs a
 * LocalRegistry as the service registry, registers a WebClientSessionFactory and then calls a
 * ServerStarter's init, startRMIServer, start and startWebServer in that order. The instance looks
 * up settings, the scheduler, the server manager and the plugin manager from that registry, and it
 * owns the data server, client host, user manager, repository sets and RMI registry itself.
 * setUpRmi must run before initServices for anything to be exported, and loadRepository must run
 * before it for team mode, because initServices reads state those two methods set. disposeServices
 * undoes startup, and every key, message and default text comes from a static table filled at
 * class load by XOR-decoding.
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
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.plugins.IPluginManagerInternal;
import com.pritalia.j2db.plugins.IServerAccess;
import com.pritalia.j2db.plugins.PluginManager;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.scripting.annotations.AnnotationManagerReflection;
import com.pritalia.j2db.server.cluster.ClusterMonitor;
import com.pritalia.j2db.server.dataprocessing.ClientDataProxy;
import com.pritalia.j2db.server.dataprocessing.ClientDataServer;
import com.pritalia.j2db.server.dataprocessing.ClientHost;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.headlessclient.dataui.TemplateGenerator;
import com.pritalia.j2db.server.connection.ConnectionFactory2;
import com.pritalia.j2db.server.connection.DatabaseServer;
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
import com.pritalia.j2db.server.util.NotExportable;
import com.pritalia.j2db.server.util.SlidingWindowAppender;
import com.pritalia.j2db.server.schema.SolutionXmlExporter;
import com.pritalia.j2db.server.xmlexport.XmlImportFactory;
import com.pritalia.j2db.mediaurl.MediaUrlHandler;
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
 * <p>
 * This class represents the main runtime application server of the application.
 */
public final class ApplicationServer implements IApplicationServerSingleton
{
	/**
	 * Exit statuses handed to shutDown(int), which passes them to System.exit. Within this class
	 * only EXIT_ERROR is used, when a cluster has more nodes than the license allows; elsewhere
	 * the class calls System.exit with literal statuses.
	 */
	public static final int EXIT_STOP = 0;
	public static final int EXIT_ERROR = 1;
	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	public static final int EXIT_RESTART = 99;

	/**
	 * Casts whatever ApplicationServerRegistry holds, so this throws ClassCastException if a
	 * different IApplicationServerSingleton implementation is registered there.
	 */
	@Deprecated
	public static ApplicationServer getInstance()
	{
		return (ApplicationServer)ApplicationServerRegistry.get();
	}

	public static void main(String nss[]) throws Throwable
	{
		try
		{
			// Debug mode is on only when there is exactly one argument and it equals strings[88],
			// ignoring case. The result is published as the system property strings[89] before any
			// settings are read.
			boolean debug = nss.length == 1 && nss[0].equalsIgnoreCase(strings[88]);
			System.setProperty(strings[89], String.valueOf(debug));
			Settings settings = Settings.getInstance();
			File file = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME);
			// Without a settings file in the server directory the process logs strings[87] and
			// exits with status 1, so loadFromFile is never reached with a missing file.
			if (!file.exists())
			{
				Debug.error(strings[87]);
				System.exit(1);
			}
			settings.loadFromFile(file);
			// The registry is installed before the starter is built because the ServerStarter
			// receives it, and the constructor of ApplicationServer refuses to run unless Settings
			// and a ScheduledExecutorService can already be found there.
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			IServiceRegistry serviceRegistry = ApplicationServerRegistry.getServiceRegistry();
			WebClientSessionFactory webClientSessionFactory = new WebClientSessionFactory();
			serviceRegistry.registerService(IWebClientSessionFactory.class, webClientSessionFactory);

			// The four starter calls run strictly in sequence on the main thread. Any Throwable
			// from them lands in the catch below.
			IServerStarter serverStarter = new ServerStarter(settings, serviceRegistry);
			serverStarter.setAppServerStartup(true);
			serverStarter.init();
			serverStarter.startRMIServer();
			serverStarter.start();
			serverStarter.startWebServer();
		}
		catch (Throwable ex)
		{
			// The shared registry is emptied before the error is logged and the JVM exits with
			// status 1, so nothing later finds half-started services through it.
			ApplicationServerRegistry.clear();
			Debug.error(ex);
			System.exit(1);
		}
	}

	/**
	 * Stays null until setUpRmi creates a registry. Its being non-null is what makes initServices
	 * call exportServices and what makes exportRemote actually export anything.
	 */
	private Registry rmiRegistry;
	/**
	 * Default port. setUpRmi replaces it with the configured value and raises it by one after each
	 * failed bind attempt, so after startup it holds the port actually in use.
	 */
	private int rmiPort = 1099;
	private ClientDataServer dataServer;
	private IPerfomanceRegistry performanceRegistry;
	private ClientHost clientHost;
	private BatchManager batchManager;
	private ClusterMonitor clusterStatusMonitor;
	private final IServerStatus serverStatus = new ServerStatus();
	/**
	 * Server-side repository set, holding the raw repositories and the performance registry.
	 * clientRepositories holds the wrapped versions that exportServices publishes over RMI.
	 */
	private RepositorySet repositories;
	private RepositorySet clientRepositories;
	private IDeveloperRepository developerRepository;
	/**
	 * Set only by loadRepository when the team setting stays enabled. isTeamStartup reports
	 * whether it is non-null, and initServices puts it into both repository sets.
	 */
	private ITeamRepository teamRepository = null;
	private ClassLoader baseClassLoader;

	private boolean developerStartup = false;
	private final long startTime = System.currentTimeMillis();
	/**
	 * Fixed identity used as the caller id when this server calls the user manager and the
	 * mail-like remote service in notifyNearLicenseLimit.
	 */
	private final String clientId = ClientDataServer.LOCALSERVER_CLIENT_ID;

	private IUserManager userManager;
	private IRMIServerSocketFactoryFactory rmiSocketFactoryFactory;
	private boolean incompatibleExtensions = false;
	/**
	 * Static, so it is shared by every instance. initServices sets it on entry and clears it under
	 * the class lock with notifyAll, so code waiting on ApplicationServer.class is woken even when
	 * startup throws.
	 */
	private static boolean starting = false;
	/**
	 * -1 means the port has not been resolved yet. getWebServerPort fills it lazily, and
	 * setWebServerPort overwrites it.
	 */
	private volatile int webServerPort = -1;

	private final ServerStarter serverStarter;
	private final IServiceRegistry serviceRegistry;
	private boolean serverStartup;
	/**
	 * Records every object that exportRemote actually exported, so disposeServices can unexport
	 * each of them before unexporting the registry.
	 */
	private final Set<Remote> exportedRemotes = Collections.synchronizedSet(new HashSet<Remote>());
	private IServerAccess serverAccess;
	private Map<String, HttpServlet> webServices;

	/**
	 * Package-private and driven by ServerStarter. The fields are assigned before the check
	 * because getService reads serviceRegistry. A missing Settings or scheduler service fails
	 * construction with IllegalStateException.
	 */
	ApplicationServer(IServiceRegistry serviceRegistry, ServerStarter serverStarter)
	{
		this.serviceRegistry = serviceRegistry;
		this.serverStarter = serverStarter;

		// make sure that the settings and scheduler services are registered
		if (getService(Settings.class) == null || getService(ScheduledExecutorService.class) == null)
		{
			throw new IllegalStateException(strings[96]);
		}
	}

	public ServerStarter getServerStarter()
	{
		return serverStarter;
	}

	/**
	 * Rewrites log4j properties in place before handing them to PropertyConfigurator, then
	 * restores the one value it expanded. Both the servlet appender class and its layout are
	 * mapped to SlidingWindowAppender and Log4JHTMLTableLayout when they carry the short values
	 * strings[19] and strings[33].
	 */
	public static void initLoggingSystem(Properties properties) throws Exception
	{
		String htmltable = properties.getProperty(strings[24] + CONFIG_SERVLET_APPENDER_NAME);
		if (htmltable != null && htmltable.equals(strings[19]))
		{
			properties.setProperty(strings[24] + CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
		}
		htmltable = properties.getProperty(strings[24] + CONFIG_SERVLET_APPENDER_NAME + strings[35]);
		if (htmltable != null && htmltable.equals(strings[33]))
		{
			properties.setProperty(strings[24] + CONFIG_SERVLET_APPENDER_NAME + strings[35], Log4JHTMLTableLayout.class.getName());
		}
		// Despite its name, the flag ends true only when no key starts with strings[48]. Only in
		// that case does the block below write a full default configuration, including the servlet
		// appender and a file path built from strings[44], LogDir and strings[30].
		boolean errorLoggerExist = true;
		Iterator it = properties.keySet().iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			if (key.startsWith(strings[48]))
			{
				errorLoggerExist = false;
				break;
			}
		}
		if (errorLoggerExist)
		{
			properties.setProperty(strings[32], strings[11]);
			properties.setProperty(strings[24] + CONFIG_SERVLET_APPENDER_NAME, SlidingWindowAppender.class.getName());
			properties.setProperty(strings[24] + CONFIG_SERVLET_APPENDER_NAME + strings[35], Log4JHTMLTableLayout.class.getName());
			properties.setProperty(strings[24] + CONFIG_SERVLET_APPENDER_NAME + strings[20], strings[42]);
			properties.setProperty(strings[24] + CONFIG_SERVLET_APPENDER_NAME + strings[40], strings[50]);
			properties.setProperty(strings[21], strings[22]);
			properties.setProperty(strings[18], strings[22]);
			properties.setProperty(strings[29], strings[39]);
			properties.setProperty(strings[37], strings[25] + CONFIG_SERVLET_APPENDER_NAME);
			properties.setProperty(strings[26], strings[47]);
			properties.setProperty(strings[45], strings[34]);
			properties.setProperty(strings[31], strings[38]);
			properties.setProperty(strings[23], strings[43]);
			properties.setProperty(strings[51],
				strings[44] + LogDir + "" + "" + File.separator + strings[30]);
			properties.setProperty(strings[28], strings[49]);
			properties.setProperty(strings[52], "");
			properties.setProperty(strings[46], strings[34]);
			properties.setProperty(strings[27], strings[36]);
		}

		// The file value under strings[51] is expanded with Text.processTags against a resolver
		// bound to the strings[6] property, the same key that
		// getPritaliaApplicationServerDirectory reads. The expanded path is printed and used for
		// configuration only.
		String file = properties.getProperty(strings[51]);
		String home = properties.getProperty(strings[6]);
		String processedFile = Text.processTags(file, new PropertyTagResolver(home));
		properties.setProperty(strings[51], processedFile);

		System.err.println(strings[41] + processedFile);
		ClassLoader oldContentLoader = null;
		try
		{
			// The thread context loader is switched to this class's loader while log4j configures,
			// because log4j can load appender classes through the context loader. The finally
			// block restores the previous loader even when configure fails, and configure errors
			// are only printed, not rethrown.
			oldContentLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(ApplicationServer.class.getClassLoader());
			PropertyConfigurator.configure(properties);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(oldContentLoader);
		}
		// Puts the unexpanded file value back, so the caller's Properties keep the tag form and a
		// later call can expand it again. Debug.init runs only after log4j is configured.
		properties.setProperty(strings[51], file);
		Debug.init();
	}

	/**
	 * Applies initLoggingSystem to the settings service's properties, logs the server directory,
	 * and then sets the system property strings[1] to strings[0].
	 */
	void configureLogging() throws Exception
	{
		Settings settings = getService(Settings.class);
		initLoggingSystem(settings.getAsProperties());

		Debug.log(strings[2] + getPritaliaApplicationServerDirectory());
		System.setProperty(strings[1], strings[0]);
	}

	/**
	 * Load the main repository for further action
	 * 
	 */
	@SuppressWarnings("boxing")
	ConnectionFactory2 loadRepository(boolean create) throws Exception
	{
		Settings settings = getService(Settings.class);
		// The repository server must be a DatabaseServer; the cast throws ClassCastException
		// otherwise. A RepositoryException from getConnectionFactory is sorted by its error code
		// below.
		DatabaseServer ms = (DatabaseServer)getService(IServerManagerInternal.class).getRepositoryServer();
		try
		{
			ConnectionFactory2 cf = ms.getConnectionFactory();

			// The team flag defaults to false. It is honoured only when the strings[68] setting
			// equals strings[114], and an absent setting counts as equal because its default is
			// strings[114]. Otherwise a warning is logged and false is written back into the
			// settings, so the flag stays off on later reads.
			boolean dbi = Utils.getAsBoolean(settings.getProperty(strings[115], String.valueOf(false)));
			if (dbi && !strings[114].equals(settings.getProperty(strings[68], strings[114])))
			{
				Debug.warn(strings[111]);
				settings.setProperty(strings[115], Boolean.FALSE.toString());
				dbi = false;
			}
			// In team mode the connection factory is activated and also kept as teamRepository.
			// initServices reads that field, so this method has to run before it for team mode to
			// take effect.
			if (dbi)
			{
				cf.activate();
				teamRepository = cf;
			}

			return cf;
		}
		catch (RepositoryException ex)
		{
			// Error code 205. With create set, the repository is created. If the system property
			// strings[113] is true, that property is reset to strings[11] and a fresh connection
			// factory is returned; otherwise the process exits with status 0. Without create, null
			// is returned when the property is true, and the process exits with status 1 when it
			// is not.
			if (ex.getErrorCode() == 205)
			{
				if (create)
				{
					try
					{
						Debug.log(strings[107]);
						System.out.println(strings[107]);
						ms.createRepository();
						Debug.log(strings[109]);
						System.out.println(strings[109]);
					}
					catch (Exception e)
					{
						System.err.println(strings[119] + e);
						Debug.error(strings[117], e);
						System.exit(1);
					}
					if (Utils.getAsBoolean(System.getProperty(strings[113])))
					{
						System.setProperty(strings[113], strings[11]);
						return ms.getConnectionFactory();
					}
					else
					{
						// System.exit does not return normally. The return statements after it
						// only satisfy the compiler.
						System.exit(0);
						return null;
					}
				}
				if (Utils.getAsBoolean(System.getProperty(strings[113])))
				{
					return null;
				}
				System.err.println(strings[108]);
				Debug.error(strings[108]);
				System.exit(1);
				return null;
			}

			// Error code 204 always leads to an attempt to create the repository, whatever create
			// says. The new connection factory is returned on success, and any failure exits with
			// status 1.
			if (ex.getErrorCode() == 204)
			{
				try
				{
					Debug.log(strings[121]);
					System.out.println(strings[121]);
					ms.createRepository();
					Debug.log(strings[112]);
					System.out.println(strings[112]);
					return ms.getConnectionFactory();
				}
				catch (Exception e)
				{
					System.err.println(strings[116] + e);
					Debug.error(strings[110], e);
					System.exit(1);
					return null;
				}
			}
			// Any other repository error code is fatal: it is logged and the process exits with
			// status 1.
			Debug.error(strings[118], ex);
			Debug.error(strings[120]);
			System.exit(1);
			return null;
		}
	}

	@SuppressWarnings("boxing")
	void initServices(boolean development, boolean inServer) throws Exception
	{
		// Marks startup as running for isStarting. The finally block at the end clears it again
		// whether or not initialisation succeeds.
		starting = true;
		try
		{
			developerStartup = development;
			serverStartup = inServer;

			Settings settings = getService(Settings.class);

			if (serverStartup)
			{
				// License state is initialised only for a real server startup.
				// notifyNearLicenseLimit and the cluster check below rely on it.
				LicenseManager.initAsServer(settings.getAsProperties());
			}

			ScheduledExecutorService scheduler = getService(ScheduledExecutorService.class);
			IServerManagerInternal serverManager = getService(IServerManagerInternal.class);

			if (serverStartup)
			{
				// In server mode the server manager is initialised asynchronously on the
				// scheduler, so the steps below continue without waiting for it.
				scheduler.execute(new ServerManagerInitializer(serverManager));
			}

			IRepositoryFactory repositoryFactory = getService(IRepositoryFactory.class);
			IRemoteRepository serverRepository = repositoryFactory.getRemoteRepository(serverManager, settings.getAsProperties());

			developerRepository = repositoryFactory.getDeveloperRepository(serverManager, settings.getAsProperties());
			boolean allowClientRepositories = false;
			// Client repositories can only be allowed outside development mode. There the
			// strings[77] setting decides, with true as its default.
			if (!development)
			{
				allowClientRepositories = Utils.getAsBoolean(settings.getProperty(strings[77], String.valueOf(true)));
			}

			dataServer = new ClientDataServer(serverManager, scheduler, settings.getAsProperties(), allowClientRepositories);

			// Runs after dataServer exists because it applies the restored maintenance flag to the
			// data server.
			restoreMaintenanceMode(settings, dataServer);

			// The client host is built on the data server's repository. Its config gets the web
			// server port, which may be -1 when getWebServerPort cannot find the server file.
			clientHost = new ClientHost(dataServer.getRepository());
			clientHost.getClientHostConfig().setWebServerPort(getWebServerPort());
			userManager = getService(IUserManagerFactory.class).createUserManager(dataServer);

			if (serverStartup)
			{
				// If the server runs clustered and has more nodes than the license allows, startup
				// ends the JVM through shutDown(EXIT_ERROR). For example, 3 nodes against a
				// license count of 2 gives 3 > 2, so the process exits.
				clusterStatusMonitor = ClusterMonitor.getStatusMonitor(clientHost, settings.getProperty(strings[78]));
				if (isRunningInCluster() && clusterStatusMonitor.getNodeCount() > LicenseManager.getClusterLicenseCount())
				{
					String message = strings[76] + LicenseManager.getClusterLicenseCount() + strings[81];
					Debug.error(message);
					System.out.println(message);
					shutDown(EXIT_ERROR);
				}
			}

			IPluginManagerInternal pluginManager = getService(IPluginManagerInternal.class);
			// A PluginManagerImpl is created only when none is registered yet. It uses
			// getBaseClassLoader, so setBaseClassloader must have been called first for it to get
			// a loader.
			if (pluginManager == null)
			{
				pluginManager = new PluginManagerImpl(getBaseClassLoader());
				serviceRegistry.registerService(IPluginManagerInternal.class, pluginManager);
			}

			performanceRegistry = new PerformanceRegistry();
			// The server set keeps the raw repositories, the client host and the performance
			// registry. The client set wraps the remote repository, and the team repository only
			// when one exists; it uses a ClientDataProxy instead of the client host and has no
			// performance registry.
			RepositorySet serverRepositories = new RepositorySet(serverRepository, teamRepository, dataServer, clientHost, userManager,
				dataServer.getRepository(), performanceRegistry);

			RepositorySet clientRepositories = new RepositorySet(new RemoteRepositoryWrapper(serverRepository),
				teamRepository == null ? null : new TeamRepositoryWrapper(teamRepository), dataServer, new ClientDataProxy(clientHost, dataServer.getRepository()),
				userManager, dataServer.getRepository(), null);

			// Must come after the plugin manager is registered, because registerRepositories calls
			// getPluginManager().initServerPlugins. Client plugins are loaded only after that, and
			// IPluginManager is registered once they are loaded.
			registerRepositories(serverRepositories, clientRepositories);

			pluginManager.loadClientPlugins(null);
			serviceRegistry.registerService(IPluginManager.class, pluginManager);

			// These steps run only in server mode. Solution media are loaded into memory, the
			// batch manager is started, and StartupTask.run is called directly on this thread
			// rather than on a new one. A listener for server configuration changes is added last.
			if (serverStartup)
			{
				loadAllSolutionsCompletelyInMem();
				getBatchManager().start();
				new StartupTask(this).run();
				getServerManager().addServerConfigListener(new ServerConfigListener(getServerManager()));
			}

			MessagesResourceBundle.setApplicationServerLoader(new MessagesLoader(this));

			initializeInternalizer(settings);

			Security.setProperty(strings[80], strings[79]);
			if (serverStartup)
			{
				checkExtensionCompatibility();
				registerMediaProtocolHandler();
			}

			// Services are exported only if setUpRmi created a registry before this call.
			if (rmiRegistry != null)
			{
				exportServices();
			}
		}
		finally
		{
			// Clears the flag under the class monitor and wakes every waiter, even when an
			// exception is leaving initServices.
			synchronized (ApplicationServer.class)
			{
				starting = false;
				ApplicationServer.class.notifyAll();
			}
		}
	}

	/**
	 * The fields are set before the services are registered because ApplicationServerService and
	 * the plugin initialisation may read them. The debug service is registered only for developer
	 * startup.
	 */
	private void registerRepositories(RepositorySet serverRepositories, RepositorySet clientRepositories)
	{
		this.repositories = serverRepositories;
		this.clientRepositories = clientRepositories;

		serviceRegistry.registerService(IApplicationServer.class, new ApplicationServerService(this, repositories));
		if (developerStartup)
		{
			serviceRegistry.registerService(IDebugApplicationServer.class, new DebugApplicationServerService(this, serverRepositories));
		}

		// getServerAccess creates the ServerAccessImpl on first use, so server plugins receive the
		// same instance that later callers get.
		getPluginManager().initServerPlugins(getServerAccess());

		try
		{
			Settings settings = getService(Settings.class);
			// The mime type file sits under the strings[6] directory, in the path strings[7],
			// strings[5] and strings[8]. It is loaded only when readable and registered on the
			// local repository, which must be an AbstractRepository. Any failure is logged without
			// stopping startup.
			File file = new File(settings.getProperty(strings[6]) + File.separator + strings[7] + File.separator + strings[5] +
				File.separator + strings[8]);

			if (file.canRead())
			{
				MimeTypeLoader mtl = new MimeTypeLoader();
				((AbstractRepository)getLocalRepository()).registerMimeTypes(mtl.loadMimeTypes(file));
			}
		}
		catch (Exception ex)
		{
			Debug.error(strings[4], ex);
		}
	}

	private static void registerMediaProtocolHandler()
	{
		try
		{
			// only executed from server application

			String mediaUrlPkg = MediaUrlHandler.class.getPackage().getName();
			// Drops the last package segment, so a name a.b.c.d becomes a.b.c, and that prefix is
			// what gets added to the system property strings[85].
			mediaUrlPkg = mediaUrlPkg.substring(0, mediaUrlPkg.lastIndexOf('.'));
			String handlerPkgs = System.getProperty(strings[85], "");

			// The prefix is added only when it does not already occur as a substring of the
			// current value, so repeated startups do not append it again. A RuntimeException here
			// only produces a warning.
			if (handlerPkgs.indexOf(mediaUrlPkg) == -1)
			{
				if (handlerPkgs.length() != 0) handlerPkgs += "";
				handlerPkgs += mediaUrlPkg;
				System.setProperty(strings[85], handlerPkgs);
			}
		}
		catch (RuntimeException e)
		{
			Debug.warn(strings[86] + e.getMessage());
			Debug.trace(e);
		}
	}

	/**
	 * Sets the server maintenance mode from the settings.
	 */
	@SuppressWarnings("boxing")
	private static void restoreMaintenanceMode(Settings settings, ClientDataServer dataServer)
	{
		boolean maintenance = Utils.getAsBoolean(settings.getProperty(strings[105], strings[11])) ||
			Utils.getAsBoolean(settings.getProperty(strings[106], strings[11]));
		if (settings.remove(strings[106]) != null)
		{
			// carry the old property over to the new one
			if (maintenance) settings.setProperty(strings[105], Boolean.toString(true));
			try
			{
				settings.save();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		dataServer.setServerMaintenanceMode(maintenance);
	}

	/**
	 * A legacy key strings[12] is read once. If it equals strings[11], strings[10] is set to an
	 * empty value. The legacy key is then removed and the settings are saved, with save errors
	 * ignored.
	 */
	private static void initializeInternalizer(Settings settings)
	{
		String oldClearInter = settings.getProperty(strings[12]);
		if (oldClearInter != null)
		{
			if (oldClearInter.equals(strings[11]))
			{
				settings.setProperty(strings[10], "");
			}
			settings.remove(strings[12]);
			try
			{
				settings.save();
			}
			catch (Exception e)
			{
				//ignore
			}
		}

		// strings[10] gets the default strings[9] when absent, so the value parsed into
		// Internalize.setMaxSize always comes from a present key.
		if (!settings.containsKey(strings[10]))
		{
			settings.setProperty(strings[10], strings[9]);
		}
		Internalize.setMaxSize(Utils.getAsInteger(settings.getProperty(strings[10], strings[9])));
	}

	/**
	 * Counts every client, or only web clients when web licenses are unlimited, and returns early
	 * unless the count is strictly above ceil(|max × 0.9|). With a maximum of 50 the threshold is
	 * 45, so 45 clients send nothing and 46 do. Nothing is sent when the strings[131] setting or
	 * dataServer is missing.
	 */
	@SuppressWarnings("boxing")
	private void notifyNearLicenseLimit()
	{
		String email = getService(Settings.class).getProperty(strings[131]);
		int activeClientCount = clientHost.getClientCount();
		if (LicenseManager.hasUnlimitedWebLicenses()) activeClientCount = clientHost.getWebClientCount();

		boolean near = activeClientCount > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 0.9));
		if (email == null || dataServer == null || !near)
		{
			return;
		}
		// The remote service registered as strings[129] is used only if present. Its first public
		// method named strings[133] is found by reflection. If no method matches, invoke fails and
		// the catch below logs the exception.
		Remote urlBase = getRemoteService(strings[129]);
		if (urlBase != null)
		{
			try
			{
				String package_name = System.getProperty(strings[138]);
				Method[] methods = urlBase.getClass().getMethods();
				Method method = null;

				for (int i = 0; method == null && i < methods.length; i++)
				{
					if (strings[133].equals(methods[i].getName()))
					{
						method = methods[i];
					}
				}
				// Takes the text after the first '@' of the configured value, or the whole value
				// when it has no '@', because indexOf returns -1 and -1 + 1 gives 0.
				String from = email.substring(email.indexOf('@') + 1);

				int actual = clientHost.getClientCount();
				// The percentage uses the total client count even when the threshold used web
				// clients only. For 47 clients out of 60, 4700 / 60 = 78.33, which ceil turns into
				// 79.
				int used_perc = (int)Math.ceil((actual * 100.0) / (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount())));
				StringBuilder msg = new StringBuilder(400);
				msg.append(strings[139]);
				msg.append(package_name != null ? ("(" + package_name + ')') : "");
				msg.append('\n');
				msg.append(strings[135]);
				msg.append(InetAddress.getLocalHost().getHostName());
				msg.append('(');
				msg.append(InetAddress.getLocalHost().getHostAddress());
				msg.append(')');
				msg.append(strings[140]);
				msg.append(used_perc);
				msg.append(strings[128]);
				msg.append(actual);
				msg.append(strings[130]);
				msg.append(LicenseManager.getMaxUserCount());
				msg.append(strings[136]);
				msg.append(strings[132]);
				msg.append(strings[126]);
				msg.append(strings[134]);

				String subject_edit = strings[127] + from + '>';
				String message = msg.toString();

				// Passes nine arguments: the server client id, the configured value, the subject,
				// strings[137], the message and four nulls. Their order must match the reflected
				// method's parameters.
				method.invoke(urlBase, new Object[] { clientId, email, subject_edit, strings[137], message, null, null, null, null });
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	public void loadAllSolutionsCompletelyInMem()
	{
		try
		{
			// Lists root objects of type 43, the same type activateSolutionMethodInClient looks up
			// by name, and casts each to SolutionMetaData. Import hooks are skipped. A failure on
			// one solution is logged and the loop goes on; a failure to list is logged once.
			RootObjectMetaData[] sols = repositories.getRepository().getRootObjectMetaDatasForType(43);

			for (RootObjectMetaData sol : sols)
			{
				try
				{
					if (!SolutionMetaData.isImportHook((SolutionMetaData)sol))
					{
						makeMediaPermanent((Solution)repositories.getRepository().getActiveRootObject(sol.getRootObjectId()));
					}
				}
				catch (Exception rpe)
				{
					Debug.error(strings[123] + sol.getName() + strings[124], rpe);
				}
			}
		}
		catch (Exception rpe)
		{
			Debug.error(strings[122], rpe);
		}
	}

	/**
	 * For each media item the data is loaded before makeBlobPermanent is called, so the permanent
	 * blob already holds its bytes.
	 */
	private static void makeMediaPermanent(Solution s)
	{
		for (Iterator<Media> it = s.getMedias(false); it.hasNext();)
		{
			Media media = it.next();
			// make sure you get the bytes into memory
			media.getMediaData();
			media.makeBlobPermanent();
		}
	}

	// ***************************
	// interface IApplicationServer

	@Override
	public IWebClientSessionFactory getWebClientSessionFactory()
	{
		return getService(IWebClientSessionFactory.class);
	}

	/**
	 * Returns the root directory of the application server.
	 */
	@Override
	public String getPritaliaApplicationServerDirectory()
	{
		// The server directory comes from the strings[6] setting, the same key used for the
		// logging home and for the mime type path.
		return getService(Settings.class).getProperty(strings[6]);
	}

	/**
	 * Returns the webserver port
	 */
	@Override
	public int getWebServerPort()
	{
		// Once a port is found it is cached. While the server file is missing, -1 is returned and
		// the lookup is retried on the next call. The error is logged only when the strings[7]
		// directory exists under the server directory; otherwise only a trace is written.
		if (webServerPort == -1)
		{
			File serverfile = WebServer.getServerXmlFile();
			if (!serverfile.exists())
			{
				if (new File(getPritaliaApplicationServerDirectory(), strings[7]).exists())
				{
					Debug.error(strings[83] + serverfile.getPath(), null);
					return webServerPort;
				}
				Debug.trace(strings[82]);
			}
			else
			{
				webServerPort = WebServer.getHTTPPort();
			}
		}
		return webServerPort;
	}

	/**
	 * Sets the http server port.
	 * 
	 * @param port
	 */
	public void setWebServerPort(int port)
	{
		// Without the server file the new port is neither written nor cached, and an error is
		// logged. Otherwise the port is written to the web server config first and then cached.
		if (!WebServer.getServerXmlFile().exists())
		{
			Debug.error(strings[82], null);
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
		return teamRepository != null;
	}

	public boolean isServerStartup()
	{
		return serverStartup;
	}

	@Override
	public IServerManagerInternal getServerManager()
	{
		return getService(IServerManagerInternal.class);
	}

	public ClusterMonitor getClusterStatusMonitor()
	{
		return clusterStatusMonitor;
	}

	/**
	 * If the application server is running as part of a clustered group of application servers.
	 * 
	 * @return true if running clustered
	 */
	public boolean isRunningInCluster()
	{
		return ClusterMonitor.isRunningClustered();
	}

	@Override
	public BatchManager getBatchManager()
	{
		// The BatchManager is created on first call. initServices starts it in server mode, and
		// the XML import handler receives this same instance.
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

	/**
	 * Returns the settings.
	 * 
	 * @deprecated use getService(Settings.class) instead.
	 */
	@Deprecated
	public Settings getSettings()
	{
		return getService(Settings.class);
	}

	public int getUsedRMIRegistryPort()
	{
		return rmiPort;
	}

	void setUpRmi() throws Exception
	{
		Settings settings = getService(Settings.class);
		String codeBaseIp = settings.getProperty(strings[73], "");
		// The codebase address is copied into the system properties only when the setting is
		// non-empty.
		if (!"".equals(codeBaseIp)) System.setProperty(strings[73], codeBaseIp);

		String codeBasePort = settings.getProperty(strings[63], strings[65]);
		if (!"".equals(codeBasePort) && !"".equals(codeBasePort))
		{
			// The system property strings[69] gets the configured port, default strings[65],
			// followed by strings[61].
			System.setProperty(strings[69], codeBasePort + strings[61]);
		}

		// A configured port of 0 falls back to 1099. A registry is built only when the strings[70]
		// flag is true (default strings[0]) and no registry exists yet; otherwise only the port is
		// logged and stored.
		rmiPort = Utils.getAsInteger(settings.getProperty(strings[62]));
		boolean useSSLClientAuth = Utils.getAsBoolean(settings.getProperty(strings[60], strings[0]));
		if (rmiPort == 0) rmiPort = 1099;

		boolean createRegisty = Utils.getAsBoolean(settings.getProperty(strings[70], strings[0]));
		if (rmiRegistry == null && createRegisty)
		{
			boolean startCustomRegistry = true;
			if (startCustomRegistry)
			{
				try
				{
					// The socket factory factory class is named by strings[64], default
					// strings[59]. It is loaded through the web server's class loader when one
					// exists, otherwise through this class's loader, and must have a constructor
					// taking an SSLContext, a boolean, an int and a String. An SSL context is
					// built only when strings[71] is true.
					String rmiSocketFactoryFactory = settings.getProperty(strings[64], strings[59]);
					if (rmiSocketFactoryFactory != null)
					{
						try
						{
							SSLContext sslContext = null;
							if (Utils.getAsBoolean(settings.getProperty(strings[71], strings[11])))
							{
								sslContext = SecuritySupport.getSSLContext(settings.getAsProperties());
							}
							ClassLoader cl = WebServer.getCatalinaClassLoader();
							if (cl == null)
							{
								cl = getClass().getClassLoader();
							}
							Class socketFactoryFactoryClass = Class.forName(rmiSocketFactoryFactory.trim(), true, cl);
							Constructor sffCi = socketFactoryFactoryClass.getConstructor(new Class[] { SSLContext.class, boolean.class, int.class, String.class });
							int retries = 0;
							// on failure retry with the next port
							while (this.rmiSocketFactoryFactory == null && retries++ < 10)
							{
								try
								{
									this.rmiSocketFactoryFactory = (IRMIServerSocketFactoryFactory)sffCi.newInstance(new Object[] { sslContext,
										new Boolean(useSSLClientAuth), new Integer(rmiPort), settings.getProperty(strings[68], strings[72]) });
								}
								catch (Exception e)
								{
									rmiPort++;
								}
							}
						}
						catch (Exception e)
						{
							Debug.error(strings[75], e);
						}

					}
				}
				catch (Exception ex)
				{
					Debug.trace(ex);
				}
			}
			// Without a socket factory factory no registry can be made, so setup stops with
			// IllegalStateException naming the last port tried.
			if (rmiSocketFactoryFactory == null)
			{
				String msg = strings[74] + rmiPort;
				Debug.error(msg);
				throw new IllegalStateException(msg);
			}
			//try to create the rmi registry
			boolean created = false;
			int attempts = 0;
			// Creating the registry also gets 10 tries on increasing ports, starting from the port
			// the factory accepted. If the factory got 1100 and the registry fails there, the next
			// try is 1101.
			while (!created && attempts++ < 10)
			{
				try
				{
					rmiRegistry = LocateRegistry.createRegistry(rmiPort, rmiSocketFactoryFactory.getClientSocketFactory(),
						rmiSocketFactoryFactory.getServerSocketFactory());
					created = true;
				}
				catch (RemoteException e)
				{
					Debug.error(strings[57] + rmiPort + strings[67] + e);
					rmiPort++;
				}
			}
			if (!created)
			{
				throw new IllegalStateException(strings[57] + rmiPort);
			}
		}
		// The port finally used is logged and stored under strings[66]. When no registry was
		// created, this is simply the configured port, or 1099.
		Debug.log(strings[58] + rmiPort);
		// store the rmi port that is actually used
		settings.setProperty(strings[66], Integer.toString(rmiPort));
	}

	/**
	 * Export initial services to the rmi port.
	 * 
	 * @throws RemoteException
	 * @throws AccessException
	 */
	private void exportServices() throws RemoteException, AccessException
	{
		// The order matters only in that everything must be exported before the registry binds
		// serverRemote. The team repository is exported only when it is a different object from
		// the main repository, because exporting one object twice makes exportObject throw.
		ApplicationServerRemote serverRemote = new ApplicationServerRemote(this, clientRepositories, null);

		// SUPPORT rmi operations
		exportRemote(dataServer);
		exportRemote(clientRepositories.getRemote());
		exportRemote(userManager);
		exportRemote(clientRepositories.getRepository());
		if (clientRepositories.getTeamRepository() != null && clientRepositories.getRepository() != clientRepositories.getTeamRepository())
		{
			exportRemote(clientRepositories.getTeamRepository());
		}
		exportRemote(clientRepositories);
		exportRemote(serverRemote);

		if (rmiRegistry != null)
		{
			// Clients find the server under the fully qualified name of IApplicationServer.
			rmiRegistry.rebind(IApplicationServer.class.getName(), serverRemote);
		}

		IServerManagerInternal serverManager = getService(IServerManagerInternal.class);
		// Each database server returned by the server manager is offered to exportRemote, which
		// skips those clients may not reach. The enable listener is set last, so servers enabled
		// later are handled there.
		String[] serverNames = serverManager.getServerNames(true, false, false, false);
		for (String serverName : serverNames)
		{
			exportRemote(serverManager.getServer(serverName, true, false));
		}
		serverManager.setServerEnableListener(new ServerEnableListener(this));
	}

	public String getClientRmiSocketFactoryFactory()
	{
		// These three accessors return null until setUpRmi has built a socket factory factory, so
		// clients then get no custom socket configuration.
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
	 * The service is registered by name before it is exported. A NotExportable service therefore
	 * stays registered even though exportRemote then throws.
	 */
	public void registerService(String name, Remote serverService) throws RemoteException
	{
		serviceRegistry.registerService(name, serverService);
		exportRemote(serverService);
	}

	private void exportRemote(Remote serverService) throws RemoteException
	{
		// A DatabaseServer whose name clients may not access is silently skipped with a trace. Any
		// other NotExportable object is rejected with IllegalArgumentException. Everything else is
		// exported on rmiPort with the factory's sockets, but only while a registry exists, and is
		// recorded for disposal.
		if (serverService instanceof DatabaseServer && !isClientRepositoryAccessAllowed(((DatabaseServer)serverService).getName()))
		{
			Debug.trace(strings[142]);
		}
		else if (!(serverService instanceof NotExportable))
		{
			if (rmiRegistry != null)
			{
				UnicastRemoteObject.exportObject(serverService, rmiPort, rmiSocketFactoryFactory.getClientSocketFactory(),
					rmiSocketFactoryFactory.getServerSocketFactory());
				exportedRemotes.add(serverService);
			}
		}
		else
		{
			throw new IllegalArgumentException(strings[141] + serverService.getClass());
		}
	}

	/**
	 * Sets a client to be a headless client.
	 * 
	 * @param key
	 */
	@Override
	public void setServerProcess(String key)
	{
		// Marks a known client as local; an unknown key is ignored.
		ClientProxy client_info = clientHost.getClientProxy(key);
		if (client_info != null)
		{
			client_info.setLocal(true);
		}
	}

	public boolean isServerProcess(String key)
	{
		ClientProxy client_info = getClientHost().getClientProxy(key);
		return client_info != null && client_info.isLocal();
	}

	public boolean isAuthenticated(String key)
	{
		// The local server id is always authenticated, and so is every key when the strings[3]
		// setting is false (default strings[0]). Otherwise the key needs a client proxy whose
		// client info carries a user uid.
		if (ClientDataServer.LOCALSERVER_CLIENT_ID.equals(key) || !Boolean.parseBoolean(Settings.getInstance().getProperty(strings[3], strings[0])))
		{
			return true;
		}

		ClientProxy client_info = getClientHost().getClientProxy(key);
		return client_info != null && client_info.getClientInfo().getUserUid() != null;
	}

	public IServerAccess getServerAccess()
	{
		if (serverAccess == null)
		{
			serverAccess = new ServerAccessImpl(this);
		}
		return serverAccess;
	}

	public Remote getRemoteService(String className)
	{
		return (Remote)serviceRegistry.getService(className);
	}

	public void alertClients(String message)
	{
		clientHost.alertClients(message);
	}

	@Override
	public String checkDefaultPritaliaAuthorisation(Object name, Object password)
	{
		String userUid = null;
		try
		{
			// A null name or password skips the check, so it is handled like a wrong password.
			// Exceptions from the check are logged and also end as a failure.
			if (name != null && password != null)
			{
				userUid = getUserManager().checkPasswordForUserName(clientId, name.toString(), password.toString());
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		// delay failed logins
		if (userUid == null)
		{
			// Every failed login waits three seconds before returning null. An interrupt only
			// shortens the wait.
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
				//ignore
			}
			return null;
		}
		else
		{
			try
			{
				// A valid password is not enough: a user with a null or empty group list is logged
				// and refused.
				String[] securitygroup = getUserManager().getUserGroups(clientId, userUid);
				if (securitygroup == null || securitygroup.length <= 0)
				{
					Debug.log(strings[104] + name + strings[103]);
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

		return userUid;
	}

	public void shutDown(int type)
	{
		// The ShutdownTask is added as a JVM shutdown hook, so it runs while System.exit is
		// shutting down. Each call adds another hook.
		Thread t = new Thread(new ShutdownTask(this));
		Runtime.getRuntime().addShutdownHook(t);
		System.exit(type);
	}

	public void startWebServer() throws Exception
	{
		// The WebServerStartTask is queued to run five seconds later before the server itself is
		// started, through a registered StarterService when there is one, otherwise directly.
		getExecutor().schedule(new WebServerStartTask(), 5, TimeUnit.SECONDS);

		StarterService starterService = (StarterService)serviceRegistry.getService(StarterService.class);
		if (starterService != null)
		{
			starterService.start();
		}
		else
		{
			WebServer.startWebServer();
		}
	}

	/**
	 * Services are closed roughly in reverse order of startup. Each step catches and logs its own
	 * failure so the later steps still run, and each disposed service is also removed from the
	 * registry.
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
		// The form template cache is cleared only when a web client session factory is registered.
		if (getService(IWebClientSessionFactory.class) != null)
		{
			TemplateGenerator.clearFormCache();
		}

		ScheduledExecutorService scheduler = getService(ScheduledExecutorService.class);
		if (scheduler != null)
		{
			try
			{
				// shutdownNow cancels queued tasks and interrupts running ones, so tasks still
				// waiting on the scheduler never run.
				scheduler.shutdownNow();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			scheduler = null;
			serviceRegistry.ungetService(ScheduledExecutorService.class);
		}

		if (rmiRegistry != null)
		{
			// Each recorded remote is unexported with force true, which cuts off calls still in
			// progress. The registry itself is unexported last. The record is cleared only when
			// the registry unexport succeeds.
			for (Remote remote : exportedRemotes)
			{
				try
				{
					boolean unexport = UnicastRemoteObject.unexportObject(remote, true);
					Debug.log(strings[92] + remote + strings[90] + unexport);
				}
				catch (NoSuchObjectException e)
				{
					Debug.error(e);
				}
			}
			try
			{
				boolean unexport = UnicastRemoteObject.unexportObject(rmiRegistry, true);
				Debug.log(strings[93] + unexport);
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
				// The socket factory factory is closed after the exports are gone. Any Throwable,
				// including errors, is only logged.
				rmiSocketFactoryFactory.close();
			}
			catch (Throwable th)
			{
				Debug.error(th);
			}
		}
		if (dataServer != null)
		{
			dataServer = null;
		}
		if (repositories != null)
		{
			repositories = null;
		}
		// Static state is reset at the end so a later startup in the same JVM starts without the
		// old interning limit or message loader.
		UIManager.getDefaults().remove(strings[91]);
		Internalize.setMaxSize(0);
		MessagesResourceBundle.setApplicationServerLoader(null);
		AnnotationManagerReflection.flushCachedItems();
	}

	@Override
	public void shutDown()
	{
		try
		{
			// The web server is stopped before the services are disposed, and disposal runs even
			// when stopping fails.
			WebServer.stopWebServer();
		}
		catch (Exception e)
		{
			Debug.error(strings[102], e);
		}
		disposeServices();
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
			// Scans the strings[15] directory under the server directory. Every extension whose
			// declared dependency reports an incompatible version is warned about with its version
			// range, and the flag is raised. The flag is never lowered again, so
			// hadIncompatibleExtensionsWhenStarted keeps reporting it.
			String tomcatRoot = getPritaliaApplicationServerDirectory();
			File pluginsDirectoryLocation = new File(tomcatRoot, strings[15]);
			if (pluginsDirectoryLocation.exists())
			{
				FileBasedExtensionProvider fileBasedExtensionProvider = new FileBasedExtensionProvider(pluginsDirectoryLocation, true, null);
				DependencyMetadata[] dms = fileBasedExtensionProvider.getAllAvailableExtensions();
				if (dms != null)
				{
					for (DependencyMetadata dm : dms)
						if (dm.getPritaliaDependency() != null && !dm.getPritaliaDependency().isCompatibleVersion())
						{
							Debug.warn(strings[14] + dm.extensionName +
								strings[16] + VersionStringUtils.getCurrentPritaliaVersion() + strings[13] +
								dm.getPritaliaDependency().minVersion + strings[17] +
								dm.getPritaliaDependency().maxVersion + "");
							incompatibleExtensions = true;
						}
				}
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	public boolean isStarting()
	{
		return starting;
	}

	public boolean hadIncompatibleExtensionsWhenStarted()
	{
		return incompatibleExtensions;
	}

	@Override
	public IBeanManagerInternal getBeanManager()
	{
		// Created on first request with the plugin manager's class loader and then registered, so
		// the plugin manager must already be registered.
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
		// init runs before the manager is returned. Unlike getBeanManager, this does not register
		// it.
		ServerBeanManager am = new ServerBeanManager(classLoader);
		am.init();
		return am;
	}

	/**
	 * Returns the look and feel manager, creating it when needed.
	 * 
	 * @return the ILAFManager
	 */
	@Override
	public ILAFManagerInternal getLafManager()
	{
		// Created on first request with the base class loader, initialised and then registered, so
		// later calls get the same manager.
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

	/**
	 * Returns the dataserver of the application server.
	 * 
	 * @return the data server
	 */
	@Override
	public ClientDataServer getDataServer()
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
			// A RemoteException is logged and turned into null.
			return repositories.getFunctionPerfomanceRegistry();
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
		// Valid only between registerRepositories and disposeServices, since repositories is null
		// before and after.
		return repositories.getRepository();
	}

	public IDeveloperRepository getDeveloperRepository()
	{
		return developerRepository;
	}

	/**
	 * @return the teamRepository
	 */
	public ITeamRepository getTeamRepository()
	{
		// Reads the team repository from the server repository set rather than from the
		// teamRepository field.
		return repositories.getTeamRepository();
	}

	public Map<String, HttpServlet> getWebServices()
	{
		return webServices;
	}

	public void registerWebService(String path, HttpServlet service)
	{
		// The map is created on first registration. Registering the same path again replaces the
		// earlier servlet.
		if (webServices == null)
		{
			webServices = new HashMap<String, HttpServlet>();
		}
		webServices.put(path, service);
	}

	/**
	 * Returns a DataSource for use with a specific datasource
	 */
	public DataSource getDataSource(String serverName) throws Exception
	{
		// The named server must be a DatabaseServer. An unknown name gives null; getNextSequence
		// below handles names the same way.
		DatabaseServer server = (DatabaseServer)getService(IServerManagerInternal.class).getServer(serverName);
		if (server != null)
		{
			return server.getDataSource();
		}
		return null;
	}

	/**
	 * Returns a Connection for use with a specific datasource.
	 */
	public Connection getDBServerConnection(String transactionID, String serverName) throws Exception
	{
		// Returns null before initServices and after disposeServices, when there is no data
		// server.
		if (dataServer != null)
		{
			return dataServer.getConnection(transactionID, serverName);
		}
		return null;
	}

	public Object getNextSequence(String serverName, String tableName, String columnName) throws Exception
	{
		DatabaseServer server = (DatabaseServer)getService(IServerManagerInternal.class).getServer(serverName);
		if (server != null)
		{
			return server.getNextSequence(tableName, columnName);
		}
		return null;
	}

	public boolean activateSolutionMethodInClient(String userUID, String solutionName, String methodName, StartupArguments args)
	{
		// Works only when strings[125] is true (default strings[0]). A solution name that is not
		// found, or any exception, gives false.
		if (Utils.getAsBoolean(getService(Settings.class).getProperty(strings[125], strings[0])))
		{
			try
			{
				RootObjectMetaData solutionMetaData = getLocalRepository().getRootObjectMetaData(solutionName, 43);
				if (solutionMetaData == null)
				{
					return false;
				}
				return dataServer.activateSolutionMethod(userUID, solutionMetaData.getRootObjectId(), methodName, args);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		return false;
	}

	// **********************************
	// End of IApplicationServer methods
	// **********************************

	@Override
	public IDebugClientHandler getDebugClientHandler()
	{
		return getService(IDebugClientHandler.class);
	}

	void startNativeProcess()
	{
		Settings settings = getService(Settings.class);
		ScheduledExecutorService scheduler = getService(ScheduledExecutorService.class);

		String home = getPritaliaApplicationServerDirectory();

		// The command spec comes from strings[53], and both argv and environment are parsed from
		// it. Nothing happens when the spec is absent or empty. In blocking mode the process runs
		// in the server directory and is waited for, and a non-zero exit status is logged.
		// Otherwise a NativeProcessTask runs it on the scheduler.
		String type = settings.getProperty(strings[53]);
		boolean blocking = Boolean.parseBoolean(settings.getProperty(strings[54], strings[11]));
		if (type != null && type.length() != 0)
		{
			String[] env = getEnvironment(type, home);
			String[] cmd = getCmd(type, home);

			if (blocking)
			{
				try
				{
					Process p = Runtime.getRuntime().exec(cmd, env, new File(home));
					p.waitFor();
					if (p.exitValue() != 0)
					{
						Debug.log(strings[55] + p.exitValue());
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
			else
			{
				scheduler.execute(new NativeProcessTask(this, cmd, env, home));
			}
		}
	}

	public void doNativeShutdown()
	{
		Settings settings = getService(Settings.class);
		String home = getPritaliaApplicationServerDirectory();

		doNativeShutdown(settings.getAsProperties(), home);
	}

	public static void doNativeShutdown(Properties settings, String home)
	{
		// Uses the spec under strings[84], starts the process in the server directory and does not
		// wait for it. A launch failure is only logged.
		String type = settings.getProperty(strings[84]);
		if (type != null && type.length() != 0)
		{
			String[] env = getEnvironment(type, home);
			String[] cmd = getCmd(type, home);

			try
			{
				Runtime.getRuntime().exec(cmd, env, new File(home));
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	private static String[] getEnvironment(String type, String home)
	{
		// The placeholder strings[95] is replaced by the server directory, and the environment
		// part is the text after the index indexOf finds. A null result lets Runtime.exec pass on
		// this process's environment; a non-null array replaces it completely.
		type = Utils.stringReplace(type, strings[95], home);
		String env = null;
		int idx = type.indexOf("");
		if (idx != -1)
		{
			env = type.substring(idx + 1);
		}
		if (env != null)
		{
			// When the part contains strings[44], every current environment variable is copied as
			// key=value, except those the part names between two strings[44] markers, whose values
			// are substituted into the part instead. The part is then split on strings[94] and
			// appended. Without the marker only the split part is used.
			if (env.contains(strings[44]))
			{
				List<String> envList = new ArrayList<String>();
				Map<String, String> environment = System.getenv();
				if (environment != null)
				{
					for (String key : environment.keySet())
					{
						String value = environment.get(key);
						if (!env.contains(strings[44] + key + strings[44]))
						{
							envList.add(key + '=' + value);
						}
						else
						{
							env = env.replace(strings[44] + key + strings[44], value);
						}
					}
					for (String em : env.split(strings[94]))
					{
						envList.add(em);
					}
					return envList.toArray(new String[0]);
				}
			}
			else
			{
				return env.split(strings[94]);
			}
		}
		return null;
	}

	private static String[] getCmd(String type, String home)
	{
		// After the same placeholder replacement, the text before the separator index, or the
		// whole spec when none is found, is split on strings[94] into the program and its
		// arguments.
		type = Utils.stringReplace(type, strings[95], home);
		String cmd = null;
		int idx;
		if ((idx = type.indexOf("")) != -1)
		{
			cmd = type.substring(0, idx);
		}
		else cmd = type;
		return cmd.split(strings[94]);
	}

	@Override
	public ScheduledExecutorService getExecutor()
	{
		return getService(ScheduledExecutorService.class);
	}

	public boolean checkRuntimeLicense(String username, String password)
	{
		// The three license checks delegate to LicenseManager, which initServices prepares only
		// for a server startup.
		return LicenseManager.checkRuntime(username, password);
	}

	public boolean checkMobileLicense(String username, String password)
	{
		return LicenseManager.checkMobile(username, password);
	}

	public boolean hasDeveloperLicense()
	{
		return LicenseManager.hasDeveloperLicense();
	}

	@Override
	public boolean checkSolutionProtection(RootObjectImportInfo importInfo) throws RepositoryException
	{
		// Computes the hash for no password. checkProtectionPassword returns true when the stored
		// hash differs from it, which means a password was set.
		String password = calculateProtectionPassword(importInfo.info.name, importInfo.info.elementInfo.uuid, null);
		return checkProtectionPassword(importInfo, password);
	}

	@Override
	public boolean checkSolutionPassword(RootObjectImportInfo importInfo, String password) throws RepositoryException
	{
		String encryptedPassword = calculateProtectionPassword(importInfo.info.name, importInfo.info.elementInfo.uuid, password);
		return checkProtectionPassword(importInfo, encryptedPassword);
	}

	/**
	 * Returns false when the import carries no property 281. Otherwise the stored value is
	 * converted with the content spec's type for element 281 and compared, and true means it does
	 * not match the given hash. The local repository must be an AbstractPersistFactory.
	 */
	private boolean checkProtectionPassword(RootObjectImportInfo importInfo, String password) throws RepositoryException
	{
		ContentSpec contentSpec;
		ContentSpec.Element element;
		IRepository rep = getLocalRepository();
		contentSpec = ((AbstractPersistFactory)rep).getContentSpec();
		element = contentSpec.getElementByContentID(281);
		String ppw;
		if (importInfo.info.elementInfo.properties.get(new Integer(281)) != null)
		{
			ppw = ((RootObjectInfo.PropertyInfo)importInfo.info.elementInfo.properties.get(new Integer(281))).value;
		}
		else
		{
			return false; // not protected
		}
		return !password.equals((String)((AbstractPersistFactory)rep).convertArgumentStringToObject(element.getTypeID(), ppw));
	}

	public IXMLImportEngine createXMLImportEngine(File file, AbstractRepository rep, IDataServer ds, String userUID, IXMLImportUserChannel customObjectsFileImportUserChannel)
		throws RepositoryException
	{
		return XmlImportFactory.getXMLImportEngine(file, rep, ds, userUID, customObjectsFileImportUserChannel);
	}

	public IXMLImportHandlerVersions11AndHigher createXMLInMemoryImportHandler(VersionInfo version, IDataServer application, String clientUUID,
		IXMLImportUserChannel customObjectsFileImportUserChannel, AbstractRepository rep) throws RepositoryException
	{
		// The handler receives this server's BatchManager, created on demand if startup has not
		// made one.
		return XmlImportFactory.getXMLInMemoryImportHandler(version, application, clientUUID, customObjectsFileImportUserChannel, rep, getBatchManager());
	}

	public IXMLExporter createXMLExporter(AbstractRepository rep, IUserManager um, IXMLExportUserChannel userChannel, Properties pr, IDataServer ds,
		String clientUUID, IXMLExportI18NHelper i18nHelper)
	{
		return new SolutionXmlExporter(rep, um, userChannel, pr, ds, clientUUID, i18nHelper);
	}

	public String calculateProtectionPassword(SolutionMetaData meta, String password)
	{
		return calculateProtectionPassword(meta.getName(), meta.getRootObjectUuid().toString(), password);
	}

	public String calculateProtectionPasswordOld(SolutionMetaData meta, String password)
	{
		return calculateProtectionPasswordOld(meta.getName(), meta.getRootObjectUuid().toString(), password);
	}


	/**
	 * A null stored password means unprotected. Otherwise the solution counts as protected when
	 * its stored hash differs from the hash computed with no password.
	 */
	public boolean isSolutionProtected(SolutionMetaData solutionMetaData)
	{
		if (solutionMetaData.getProtectionPassword() != null)
		{
			String pass1 = solutionMetaData.getProtectionPassword();
			String pass2 = calculateProtectionPassword(solutionMetaData, null);
			return !pass1.equals(pass2);
		}
		return false;
	}

	/**
	 * Calculate a password that can only be used with the given solution.
	 * 
	 */
	public static String calculateProtectionPassword(String solUnameOrID, String uuidString, String password)
	{
		// The new scheme hashes the name plus the password, or the name alone for null, and passes
		// that hash to the old scheme as its password. So for a null password both schemes produce
		// the same hash of the name, the uuid and the name's own hash.
		return calculateProtectionPasswordOld(solUnameOrID, uuidString, Utils.calculateMD5HashBase64(solUnameOrID + ((password != null) ? password : "")));
	}

	public static String calculateProtectionPasswordOld(String solUnameOrID, String uuidString, String password)
	{
		// MD5 Base64 over the name, the uuid text and either the given password or the name's own
		// MD5 Base64. So the result depends on both solution identifiers.
		return Utils.calculateMD5HashBase64(solUnameOrID + "" + uuidString.toString() + "" + ((password != null) ? password : Utils.calculateMD5HashBase64(solUnameOrID)));
	}

	public boolean hasAdministatorAccess(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		boolean validAdminUser = false;
		// The credentials after the first six characters of header strings[99] are Base64-decoded
		// and split at the first ':'. A user name must be non-empty, because the separator has to
		// sit after index 0.
		String auth = req.getHeader(strings[99]);
		if (auth != null)
		{
			String user = auth.substring(6); // remove 'Basic'
			String usernameAndPassword = new String(Utils.decodeBASE64(user));
			int seperatorIndex = usernameAndPassword.indexOf(':');
			if (seperatorIndex > 0)
			{
				String username = usernameAndPassword.substring(0, seperatorIndex);
				String password = usernameAndPassword.substring(seperatorIndex + 1);
				try
				{
					String uid = userManager.checkPasswordForUserName(getClientId(), username, password);
					if (uid != null)
					{
						validAdminUser = ((IUserManagerInternal)userManager).checkIfUserIsAdministrator(getClientId(), uid);
					}
				}
				catch (PritaliaException e)
				{
					Debug.error(e);
				}
			}
		}

		// Failed checks are rejected with header strings[98] set to strings[97] and a 401 only
		// when administrators exist. Without any administrator, access is granted even with no
		// credentials.
		if (!validAdminUser)
		{
			if (((IUserManagerInternal)userManager).checkIfAdministratorsAreAvailable(getClientId()))
			{
				res.setHeader(strings[98], strings[97]);
				res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
		}
		return true;
	}

	public URL getResource(String resourceName)
	{
		// Both resource lookups require a ResourceLocator to be registered in the service
		// registry.
		return getService(ResourceLocator.class).findResource(resourceName);
	}

	public InputStream getResourceAsStream(String resourceName)
	{
		return getService(ResourceLocator.class).findResourceAsStream(resourceName);
	}

	@Override
	public void checkClientRepositoryAccess(String serverName) throws RepositoryException
	{
		if (!isClientRepositoryAccessAllowed(serverName))
		{
			Debug.warn(strings[100]);
			// Refusals are logged and reported as RepositoryException with code 320.
			throw new RepositoryException(320);
		}
	}

	@Override
	public boolean isClientRepositoryAccessAllowed(String serverName)
	{
		// Only one server can be blocked: access is refused only when the global flag is false and
		// the name, lower-cased in the English locale, equals strings[101].
		return isClientRepositoryAccessAllowed() || !strings[101].equals(Utils.toEnglishLocaleLowerCase(serverName));
	}

	/**
	 * Static cache filled from strings[56] (default false) on first use. It is never reset, so
	 * later settings changes do not affect it, and every instance shares it.
	 */
	private static Boolean allowClientRepositoryAccess = null;

	@Override
	public boolean isClientRepositoryAccessAllowed()
	{
		if (allowClientRepositoryAccess == null)
		{
			allowClientRepositoryAccess = Boolean.valueOf(Utils.getAsBoolean(getService(Settings.class).getProperty(strings[56], String.valueOf(false))));
		}
		return allowClientRepositoryAccess.booleanValue();
	}

	// **********************************
	// Helper method for services.
	// **********************************

	/**
	 * Generic service lookup method.
	 * 
	 * @param <S> generic service type
	 * @param type the type of the service
	 * @return the service instance or null if none is currently available
	 */
	public <S> S getService(Class<S> type)
	{
		return serviceRegistry.getService(type);
	}

	public static boolean loopFlag;

	static final String SHARED_LABEL;
	static final String SHARED_TEXT;

	public static String CONFIG_SERVLET_APPENDER_NAME;
	public static String LogDir;

	private static final String[] strings;

	/**
	 * Must be called before initServices, because the plugin manager and the look and feel manager
	 * are built with this loader.
	 */
	public void setBaseClassloader(ClassLoader cl)
	{
		baseClassLoader = cl;
	}

	/**
	 * Every constant is filled here through toXorChars followed by decodeString. The table has 143
	 * slots, matching indices 0 to 142 used in the class.
	 */
	static
	{
		SHARED_TEXT = decodeString(toXorChars(""));
		SHARED_LABEL = decodeString(toXorChars(""));
		strings = new String[143];
		strings[0] = decodeString(toXorChars(""));
		strings[1] = decodeString(toXorChars(""));
		strings[2] = decodeString(toXorChars(""));
		strings[3] = decodeString(toXorChars(""));
		strings[4] = decodeString(toXorChars(""));
		strings[5] = decodeString(toXorChars(""));
		strings[6] = decodeString(toXorChars(""));
		strings[7] = decodeString(toXorChars(""));
		strings[8] = decodeString(toXorChars(""));
		strings[9] = decodeString(toXorChars(""));
		strings[10] = decodeString(toXorChars(""));
		strings[11] = decodeString(toXorChars(""));
		strings[12] = decodeString(toXorChars(""));
		strings[13] = decodeString(toXorChars(""));
		strings[14] = decodeString(toXorChars(""));
		strings[15] = decodeString(toXorChars(""));
		strings[16] = decodeString(toXorChars(""));
		strings[17] = decodeString(toXorChars(""));
		strings[18] = decodeString(toXorChars(""));
		strings[19] = decodeString(toXorChars(""));
		strings[20] = decodeString(toXorChars(""));
		strings[21] = decodeString(toXorChars(""));
		strings[22] = decodeString(toXorChars(""));
		strings[23] = decodeString(toXorChars(""));
		strings[24] = decodeString(toXorChars(""));
		strings[25] = decodeString(toXorChars(""));
		strings[26] = decodeString(toXorChars(""));
		strings[27] = decodeString(toXorChars(""));
		strings[28] = decodeString(toXorChars(""));
		strings[29] = decodeString(toXorChars(""));
		strings[30] = decodeString(toXorChars(""));
		strings[31] = decodeString(toXorChars(""));
		strings[32] = decodeString(toXorChars(""));
		strings[33] = decodeString(toXorChars(""));
		strings[34] = decodeString(toXorChars(""));
		strings[35] = decodeString(toXorChars(""));
		strings[36] = decodeString(toXorChars(""));
		strings[37] = decodeString(toXorChars(""));
		strings[38] = decodeString(toXorChars(""));
		strings[39] = decodeString(toXorChars(""));
		strings[40] = decodeString(toXorChars(""));
		strings[41] = decodeString(toXorChars(""));
		strings[42] = decodeString(toXorChars(""));
		strings[43] = decodeString(toXorChars(""));
		strings[44] = decodeString(toXorChars(""));
		strings[45] = decodeString(toXorChars(""));
		strings[46] = decodeString(toXorChars(""));
		strings[47] = decodeString(toXorChars(""));
		strings[48] = decodeString(toXorChars(""));
		strings[49] = decodeString(toXorChars(""));
		strings[50] = decodeString(toXorChars(""));
		strings[51] = decodeString(toXorChars(""));
		strings[52] = decodeString(toXorChars(""));
		strings[53] = decodeString(toXorChars(""));
		strings[54] = decodeString(toXorChars(""));
		strings[55] = decodeString(toXorChars(""));
		strings[56] = decodeString(toXorChars(""));
		strings[57] = decodeString(toXorChars(""));
		strings[58] = decodeString(toXorChars(""));
		strings[59] = decodeString(toXorChars(""));
		strings[60] = decodeString(toXorChars(""));
		strings[61] = decodeString(toXorChars(""));
		strings[62] = decodeString(toXorChars(""));
		strings[63] = decodeString(toXorChars(""));
		strings[64] = decodeString(toXorChars(""));
		strings[65] = decodeString(toXorChars(""));
		strings[66] = decodeString(toXorChars(""));
		strings[67] = decodeString(toXorChars(""));
		strings[68] = decodeString(toXorChars(""));
		strings[69] = decodeString(toXorChars(""));
		strings[70] = decodeString(toXorChars(""));
		strings[71] = decodeString(toXorChars(""));
		strings[72] = decodeString(toXorChars(""));
		strings[73] = decodeString(toXorChars(""));
		strings[74] = decodeString(toXorChars(""));
		strings[75] = decodeString(toXorChars(""));
		strings[76] = decodeString(toXorChars(""));
		strings[77] = decodeString(toXorChars(""));
		strings[78] = decodeString(toXorChars(""));
		strings[79] = decodeString(toXorChars(""));
		strings[80] = decodeString(toXorChars(""));
		strings[81] = decodeString(toXorChars(""));
		strings[82] = decodeString(toXorChars(""));
		strings[83] = decodeString(toXorChars(""));
		strings[84] = decodeString(toXorChars(""));
		strings[85] = decodeString(toXorChars(""));
		strings[86] = decodeString(toXorChars(""));
		strings[87] = decodeString(toXorChars(""));
		strings[88] = decodeString(toXorChars(""));
		strings[89] = decodeString(toXorChars(""));
		strings[90] = decodeString(toXorChars(""));
		strings[91] = decodeString(toXorChars(""));
		strings[92] = decodeString(toXorChars(""));
		strings[93] = decodeString(toXorChars(""));
		strings[94] = decodeString(toXorChars(""));
		strings[95] = decodeString(toXorChars(""));
		strings[96] = decodeString(toXorChars(""));
		strings[97] = decodeString(toXorChars(""));
		strings[98] = decodeString(toXorChars(""));
		strings[99] = decodeString(toXorChars(""));
		strings[100] = decodeString(toXorChars(""));
		strings[101] = decodeString(toXorChars(""));
		strings[102] = decodeString(toXorChars(""));
		strings[103] = decodeString(toXorChars(""));
		strings[104] = decodeString(toXorChars(""));
		strings[105] = decodeString(toXorChars(""));
		strings[106] = decodeString(toXorChars(""));
		strings[107] = decodeString(toXorChars(""));
		strings[108] = decodeString(toXorChars(""));
		strings[109] = decodeString(toXorChars(""));
		strings[110] = decodeString(toXorChars(""));
		strings[111] = decodeString(toXorChars(""));
		strings[112] = decodeString(toXorChars(""));
		strings[113] = decodeString(toXorChars(""));
		strings[114] = decodeString(toXorChars(""));
		strings[115] = decodeString(toXorChars(""));
		strings[116] = decodeString(toXorChars(""));
		strings[117] = decodeString(toXorChars(""));
		strings[118] = decodeString(toXorChars(""));
		strings[119] = decodeString(toXorChars(""));
		strings[120] = decodeString(toXorChars(""));
		strings[121] = decodeString(toXorChars(""));
		strings[122] = decodeString(toXorChars(""));
		strings[123] = decodeString(toXorChars(""));
		strings[124] = decodeString(toXorChars(""));
		strings[125] = decodeString(toXorChars(""));
		strings[126] = decodeString(toXorChars(""));
		strings[127] = decodeString(toXorChars(""));
		strings[128] = decodeString(toXorChars(""));
		strings[129] = decodeString(toXorChars(""));
		strings[130] = decodeString(toXorChars(""));
		strings[131] = decodeString(toXorChars(""));
		strings[132] = decodeString(toXorChars(""));
		strings[133] = decodeString(toXorChars(""));
		strings[134] = decodeString(toXorChars(""));
		strings[135] = decodeString(toXorChars(""));
		strings[136] = decodeString(toXorChars(""));
		strings[137] = decodeString(toXorChars(""));
		strings[138] = decodeString(toXorChars(""));
		strings[139] = decodeString(toXorChars(""));
		strings[140] = decodeString(toXorChars(""));
		strings[141] = decodeString(toXorChars(""));
		strings[142] = decodeString(toXorChars(""));
		CONFIG_SERVLET_APPENDER_NAME = decodeString(toXorChars(""));
		LogDir = decodeString(toXorChars(""));
	}

	/**
	 * Copies the text into a new char array. For a single character it also XORs that character
	 * with 15 before decodeString applies its own mask.
	 */
	static private char[] toXorChars(String encoded_string)
	{
		char[] encoded_chars = encoded_string.toCharArray();
		if (encoded_chars.length < 2) encoded_chars[0] = (char)(encoded_chars[0] ^ 15);
		return encoded_chars;
	}

	/**
	 * XORs each character in place with a mask chosen by position modulo 5: 28, 33, 102, 80 and
	 * then 15. For example, position 7 gives 7 % 5 = 2, so mask 102. XOR is its own inverse, so
	 * the same mask also encodes. The result is interned, so equal constants share one String
	 * instance.
	 */
	static private String decodeString(char[] encoded_chars)
	{
		char[] decoded_chars = encoded_chars;
		for (int i = 0; i < decoded_chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 28;
					break;
				case 1 :
					mask = 33;
					break;
				case 2 :
					mask = 102;
					break;
				case 3 :
					mask = 80;
					break;
				default :
					mask = 15;
					break;
			}
			decoded_chars[i] = (char)(decoded_chars[i] ^ mask);
		}
		return new String(decoded_chars).intern();
	}
}
