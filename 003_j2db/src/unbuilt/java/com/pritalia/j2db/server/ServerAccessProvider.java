/*
 * Exposes the application server to plugins by forwarding each call to the ApplicationServer
 * singleton, mostly through its SQL engine and server manager. Connection and sequence lookups log
 * any exception and return null instead of throwing. The client operations read the engine's
 * client map, keyed by client ID, and act on each ClientProxy. A failure on one client is logged
 * and the loop goes on to the next.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.plugins.IServerAccess;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ITaskExecuter;
import com.pritalia.j2db.util.Utils;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.http.HttpServlet;

public class ServerAccessProvider implements IServerAccess
{
	/**
	 * Captured once at construction; every method below delegates through this one reference.
	 */
	private final ApplicationServer applicationServer = ApplicationServer.getInstance();

	ServerAccessProvider()
	{
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#registerRMIService(java.lang.String,
	 *      java.rmi.Remote)
	 */
	public void registerRMIService(String sName, Remote r) throws RemoteException
	{
		applicationServer.registerService(sName, r);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#registerWebService(java.lang.String, javax.servlet.http.HttpServlet)
	 */
	public void registerWebService(String sName, HttpServlet r)
	{
		applicationServer.registerWebService(sName, r);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getSettings()
	 */
	public Properties getSettings()
	{
		return applicationServer.getSettings();
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getPluginManager()
	 */
	public IPluginManager getPluginManager()
	{
		return applicationServer.getPluginManager();
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getDBServerConnection(String)
	 */
	public Connection getDBServerConnection(String serverName)
	{
		// Same as the two-argument form with a null user.
		return getDBServerConnection(serverName, null);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getDBServerConnection(java.lang.String,
	 *      java.lang.String)
	 */
	public Connection getDBServerConnection(String serverName, String foruser)
	{
		try
		{
			// Any exception is logged and turned into a null return, so callers must test for null
			// rather than catch.
			return applicationServer.getDBServerConnection(serverName, foruser);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getNextSequence(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public Object getNextSequence(String serverName, String tableName, String columnName)
	{
		try
		{
			// As with connections, a failure is logged and gives null.
			return applicationServer.getNextSequence(serverName, tableName, columnName);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getDataServer()
	 */
	public IDataServer getDataServer()
	{
		return applicationServer.getSQLEngine();
	}

	/**
	 * Get the central scheduled thread pool executor.
	 */
	public ScheduledExecutorService getExecutor()
	{
		return applicationServer.getExecutor();
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getThreadPool()
	 */
	@Deprecated
	public ITaskExecuter getThreadPool()
	{
		// Always returns null; getExecutor is the pool this class actually hands out.
		return null;
	}

	public int getReleaseNumber()
	{
		return ClientVersion.getReleaseNumber();
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getVersion()
	 */
	public String getVersion()
	{
		return ClientVersion.getVersion();
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#reportError(java.lang.String, java.lang.Object)
	 */
	@Deprecated
	public void reportError(String message, Object detail)
	{
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#flushAllClientsCache(java.lang.String, java.lang.String)
	 */
	@Deprecated
	public void flushAllClientsCache(String server_name, String table_name)
	{
		// Forwards as a data change with null primary keys and action 0, excluding no client, and
		// discards the result.
		notifyDataChange(server_name, table_name, null, 0, null);
	}

	public boolean flushAllClientsCache(String server_name, String table_name, String exclude_client_id)
	{
		// Same forwarding, except the given client is excluded and the engine's boolean is
		// returned.
		return notifyDataChange(server_name, table_name, null, 0, exclude_client_id);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#notifyDataChange(java.lang.String, java.lang.String, com.pritalia.j2db.dataprocessing.IDataSet,
	 *      int, java.lang.String)
	 */
	public boolean notifyDataChange(String server_name, String table_name, IDataSet pks, int action, String exclude_client_id)
	{
		// This class always passes null as the engine's leading argument.
		return applicationServer.getSQLEngine().notifyDataChange(null, server_name, table_name, pks, action, exclude_client_id);
	}

	public void addPerformanceTiming(String obtainingWhat, long time)
	{
		applicationServer.getSQLEngine().addPerformanceTiming(obtainingWhat, time);
	}

	public IClientInformation[] getConnectedClients()
	{
		Map<String, ClientProxy> clients = applicationServer.getSQLEngine().getClients();
		// The array is sized from the map, then filled in the map's key order.
		IClientInformation[] connectedClients = new IClientInformation[clients.size()];
		int i = 0;
		for (String clientID : clients.keySet())
		{
			ClientProxy proxy = (ClientProxy)clients.get(clientID);
			ClientInfo clientInfo = proxy.getClientInfo();
			// Copies seven ClientInfo values into an immutable JSClientInformation, so the result
			// is a snapshot. The values are client ID, host identifier, host name, host address,
			// application type, user UID and user name.
			connectedClients[i++] = new JSClientInformation(clientInfo.getClientId(), clientInfo.getHostIdentifier(), clientInfo.getHostName(),
				clientInfo.getHostAddress(), clientInfo.getApplicationType(), clientInfo.getUserUid(), clientInfo.getUserName());
		}
		return connectedClients;
	}

	public void sendMessageToAllClients(String message)
	{
		Map<String, ClientProxy> clients = applicationServer.getSQLEngine().getClients();
		for (String clientID : clients.keySet())
		{
			ClientProxy proxy = (ClientProxy)clients.get(clientID);
			// Failures are caught per client, so one unreachable client does not stop the
			// broadcast to the rest.
			try
			{
				proxy.alert(message);
			}
			catch (Exception e)
			{
				Debug.error(errorMessages[1], e);
			}
		}
	}

	public void sendMessageToClient(final String clientID, String message)
	{
		Map<String, ClientProxy> clients = applicationServer.getSQLEngine().getClients();
		ClientProxy proxy = (ClientProxy)clients.get(clientID);
		// An unknown client ID is ignored without logging.
		if (proxy != null)
		{
			try
			{
				proxy.alert(message);
			}
			catch (Exception e)
			{
				Debug.error(errorMessages[1], e);
			}
		}
	}

	public void shutDownAllClients()
	{
		Map<String, ClientProxy> clients = applicationServer.getSQLEngine().getClients();
		for (String clientID : clients.keySet())
		{
			ClientProxy proxy = (ClientProxy)clients.get(clientID);
			// As with messaging, a failed shutdown is logged and the remaining clients are still
			// shut down.
			try
			{
				proxy.shutDown();
			}
			catch (Exception e)
			{
				Debug.error(errorMessages[0], e);
			}
		}
	}

	public void shutDownClient(String clientID)
	{
		Map<String, ClientProxy> clients = applicationServer.getSQLEngine().getClients();
		ClientProxy proxy = (ClientProxy)clients.get(clientID);
		// An unknown client ID does nothing.
		if (proxy != null)
		{
			try
			{
				proxy.shutDown();
			}
			catch (Exception e)
			{
				Debug.error(errorMessages[0], e);
			}
		}
	}

	/**
	 * Index 0 is logged with shutdown failures, index 1 with message delivery failures.
	 */
	private final static String[] errorMessages;

	/**
	 * Filled during class initialisation, before any instance method can log with it.
	 */
	static
	{
		String[] messages = new String[2];
		messages[0] = decode("");
		messages[1] = decode("");
		errorMessages = messages;
	}

	/**
	 * XOR-decodes an encoded string literal with a repeating five-value key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 85;
					break;
				case 1 :
					key = 106;
					break;
				case 2 :
					key = 63;
					break;
				case 3 :
					key = 20;
					break;
				default :
					key = 26;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interned, so equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	public boolean isInMaintenanceMode()
	{
		// Maintenance mode is global state held by the SQL engine, shared by every caller of this
		// provider.
		return applicationServer.getSQLEngine().isInGlobalMaintenanceMode();
	}

	public void setInMaintenanceMode(boolean isInMaintenanceMode)
	{
		applicationServer.getSQLEngine().setGlobalMaintenanceMode(isInMaintenanceMode);
	}

	public IServer getDBServer(String serverName, boolean checkValidity, boolean createConnection)
	{
		// Both flags go unchanged to the server manager, which decides what they do.
		return applicationServer.getSQLEngine().getServerManager().getServer(serverName, checkValidity, createConnection);
	}

	public String[] getDBServerNames(boolean onlyvalid, boolean onlyWithConnections, boolean onlyIfUserHasAccess, boolean includeViewServers)
	{
		return applicationServer.getSQLEngine().getServerManager().getServerNames(onlyvalid, onlyWithConnections, onlyIfUserHasAccess, includeViewServers);
	}

	public int getPlatform()
	{
		return Utils.getPlatform();
	}
}
