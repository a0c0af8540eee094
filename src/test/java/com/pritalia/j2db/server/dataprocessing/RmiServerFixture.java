package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.rmi.IRMIServerSocketFactoryFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the server, when none runs, as ApplicationServerStartTest does, with the repository on PostgreSQL, and binds its remote services in an RMI
 * registry the test makes: the registry switch is a hidden key, so the start binds nothing. The server's own bindRemoteServices does the export
 * and the binding, on the default socket factories (the factory class name is hidden too).
 */
final class RmiServerFixture
{
	static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/test";

	private static int registryPort;
	private static Registry registry;
	private static ApplicationServer boundServer;
	private static boolean started;

	static synchronized IApplicationServer lookup() throws Exception
	{
		if (!ApplicationServerRegistry.exists())
		{
			started = true;
			Settings settings = Settings.getInstance();
			settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			ApplicationServerStarter starter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			starter.setAppServerStartup(true);
			starter.init();
			serverManager().createNewServer("", "postgres", "", PG_URL, "org.postgresql.Driver", null, null, true, true, null);
			starter.start();
		}
		if (registry == null)
		{
			// one registry a JVM: the registry's object id is fixed; the stubs point at this machine whatever its host name resolves to
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			try (ServerSocket free = new ServerSocket(0))
			{
				registryPort = free.getLocalPort();
			}
			registry = LocateRegistry.createRegistry(registryPort);
		}
		ApplicationServer server = (ApplicationServer)ApplicationServerRegistry.get();
		if (server != boundServer)
		{
			set(server, "rmiRegistry", registry);
			set(server, "rmiPort", Integer.valueOf(0));
			set(server, "rmiSocketFactoryFactory", new DefaultSocketFactories());
			Method bind = ApplicationServer.class.getDeclaredMethod("bindRemoteServices");
			bind.setAccessible(true);
			bind.invoke(server);
			boundServer = server;
		}
		return (IApplicationServer)LocateRegistry.getRegistry("127.0.0.1", registryPort).lookup(IApplicationServer.class.getName());
	}

	/**
	 * Leaves the start to the next test class of this JVM, when this fixture made it.
	 */
	static synchronized void release()
	{
		if (started) ApplicationServerRegistry.clear();
		started = false;
	}

	static ServerManager serverManager()
	{
		return (ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class);
	}

	/**
	 * Registers a new client callback with the client host the server handed out, as a client does at its start.
	 */
	static String register(IApplicationServer appServer, Callback callback) throws Exception
	{
		ClientInfo info = new ClientInfo();
		Object[] registered = appServer.getClientHost().register((IUserClient)UnicastRemoteObject.exportObject(callback, 0), info);
		return (String)registered[0];
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		Field field = ApplicationServer.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * A client's callback: records the alerts the server sends it.
	 */
	static class Callback implements IUserClient
	{
		final List<String> alerts = new CopyOnWriteArrayList<String>();

		public void alert(String message)
		{
			alerts.add(message);
		}

		public void closeSolution()
		{
		}

		public void notifyDataChange(String server_name, String table_name, IDataSet data, int action, Object[] pks)
		{
		}

		public void flushCachedDatabaseData(String dataSource)
		{
		}

		public void activateSolutionMethod(String methodName, StartupArguments arguments)
		{
		}

		public boolean isAlive()
		{
			return true;
		}

		public void shutDown()
		{
		}

		public String getClientStatusLine()
		{
			return null;
		}
	}

	private static class DefaultSocketFactories implements IRMIServerSocketFactoryFactory
	{
		public RMIServerSocketFactory getServerSocketFactory()
		{
			return null;
		}

		public RMIClientSocketFactory getClientSocketFactory()
		{
			return null;
		}

		public String getClientSocketFactoryFactoryName()
		{
			return null;
		}

		public String[] getClientRmiSocketFactoryLibraries()
		{
			return null;
		}

		public Pair<String, String>[] getClientRmiSocketFactorySettings()
		{
			return null;
		}

		public void close()
		{
		}
	}
}
