package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.plugins.IServerAccess;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IClientInformation;
import com.pritalia.j2db.server.shared.PerformanceData;
import com.pritalia.j2db.server.shared.PerformanceTiming;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ITaskExecuter;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.http.HttpServlet;

/**
 * Server side implementation of IServerAccess, backed by the application server.
 */
public class ServerAccessImpl implements IServerAccess
{
	private final ApplicationServer appServer;

	// error messages, stored XOR-encoded: [0] for shutdown failures, [1] for message failures
	private static final String[] errorMessages = { decode(""), decode("") };

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 123;
					break;
				case 1 :
					key = 111;
					break;
				case 2 :
					key = 40;
					break;
				case 3 :
					key = 46;
					break;
				default :
					key = 62;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	ServerAccessImpl(ApplicationServer applicationServer)
	{
		this.appServer = applicationServer;
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getServerLocalClientID()
	 */
	public String getServerLocalClientID()
	{

		return appServer.getClientId();
	}

	@Override
	public Remote getRemoteService(String name)
	{
		return appServer.getRemoteService(name);
	}

	@Deprecated
	public void registerRMIService(String name, Remote service) throws RemoteException
	{
		appServer.registerService(name, service);
	}

	public void registerRemoteService(String name, Remote service) throws RemoteException
	{
		appServer.registerService(name, service);
	}

	public void registerWebService(String name, HttpServlet servlet)
	{
		appServer.registerWebService(name, servlet);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getSettings()
	 */
	public Properties getSettings()
	{
		return Settings.getInstance();
	}

	public IPluginManager getPluginManager()
	{
		return appServer.getPluginManager();
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getDBServerConnection(String,String)
	 */
	public Connection getDBServerConnection(String serverName)
	{
		return getDBServerConnection(serverName, null);
	}

	@Override
	public Connection getDBServerConnection(String serverName, String clientName)
	{
		try
		{
			appServer.checkClientRepositoryAccess(serverName);
			return appServer.getDBServerConnection(serverName, clientName);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	public IDataSet executeStoredProcedure(String poolName, String serverName, String datasource, String procedure, Object[] arguments, int[] types,
		int top_rows, int max_indexes) throws PritaliaException
	{
		appServer.checkClientRepositoryAccess(serverName);
		IDataSet[] dss = appServer.getDataServer().executeStoredProcedure(poolName, serverName, datasource, procedure, arguments, types, top_rows,
			max_indexes);
		if (dss == null || dss.length == 0)
		{
			return new BufferedDataSet();
		}
		return dss[dss.length - 1];
	}

	public IDataSet[] executeStoredProcedure(String server_name, String sqlProcessString, String datasource, String procedureName, Object[] values,
		int maxNumberOfRecords, int timeout) throws PritaliaException
	{
		appServer.checkClientRepositoryAccess(sqlProcessString);
		return appServer.getDataServer().executeStoredProcedure(server_name, sqlProcessString, datasource, procedureName, values, null, maxNumberOfRecords,
			timeout);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getNextSequence(java.lang.String, java.lang.String, java.lang.String)
	 */
	public Object getNextSequence(String serverName, String tableName, String columnName)
	{
		try
		{
			appServer.checkClientRepositoryAccess(serverName);
			return appServer.getNextSequence(serverName, tableName, columnName);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	public IDataServer getDataServer()
	{
		return appServer.getDataServer();
	}

	public ScheduledExecutorService getExecutor()
	{
		return appServer.getExecutor();
	}

	@Deprecated
	public ITaskExecuter getThreadPool()
	{
		return null;
	}

	public int getReleaseNumber()
	{
		return ClientVersion.getReleaseNumber();
	}

	public String getVersion()
	{
		return ClientVersion.getVersion();
	}

	@Deprecated
	public void reportError(String servername, Object error)
	{
	}

	@Deprecated
	public void flushAllClientsCache(String serverName, String tableName)
	{
		notifyDataChange(serverName, tableName, null, 0, null);
	}

	@Override
	public boolean flushAllClientsCache(String serverName, String tableName, String pk)
	{
		return notifyDataChange(serverName, tableName, null, 0, pk);
	}

	@Override
	public boolean notifyDataChange(String serverName, String tableName, IDataSet inMemDataSet, int action, String pk)
	{
		return appServer.getDataServer().notifyDataChange(null, serverName, tableName, inMemDataSet, action, pk);
	}

	public void addPerformanceTiming(String server_name, long time)
	{
		addPerformanceTiming(null, server_name, time, null);
	}

	public void addPerformanceTiming(String server_name, String action, long time)
	{
		addPerformanceTiming(server_name, action, time, null);
	}

	@Override
	public UUID addPerformanceTiming(String server_name, String action, long time, String detail)
	{
		PerformanceData data = appServer.getDataServer().getPerformanceRegistry().getPerformanceData(server_name);
		if (time < 0)
		{
			return data.startAction(action, Math.abs(time), 8, detail);
		}
		else if (time == 0)
		{
			if (action != null)
			{
				for (PerformanceTiming timing : data.getStartedActions())
				{
					if (action.equals(timing.getAction()))
					{
						data.endAction(timing.getUuid());
					}
				}
			}
		}
		else
		{
			data.addTiming(action, time, time, 8);
		}
		return null;
	}

	@Override
	public void endPerformanceTiming(String server_name, UUID id)
	{
		appServer.getDataServer().getPerformanceRegistry().getPerformanceData(server_name).endAction(id);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getConnectedClients()
	 */
	public IClientInformation[] getConnectedClients()
	{
		Map map = appServer.getClientHost().getClientProxies();
		IClientInformation[] cis = new IClientInformation[map.size()];
		int i = 0;
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			ClientInfo ci = ((ClientProxy)map.get((String)it.next())).getClientInfo();
			cis[i++] = new ClientInformation(ci.getClientId(), ci.getHostIdentifier(), ci.getHostName(), ci.getHostAddress(), ci.getApplicationType(),
				ci.getUserUid(), ci.getUserName(), new Date(ci.getIdleTimestamp()));
		}
		return cis;

	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#sendMessageToAllClients(String)
	 */
	public void sendMessageToAllClients(String message)
	{
		Map map = appServer.getClientHost().getClientProxies();
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			ClientProxy proxy = (ClientProxy)map.get((String)it.next());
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

	public void sendMessageToClient(String clientId, String message)
	{
		ClientProxy proxy = (ClientProxy)appServer.getClientHost().getClientProxies().get(clientId);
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

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#shutDownAllClients()
	 */
	public void shutDownAllClients()
	{
		Map map = appServer.getClientHost().getClientProxies();
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			ClientProxy proxy = (ClientProxy)map.get((String)it.next());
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
	 * @see com.pritalia.j2db.plugins.IServerAccess#shutDownClient(String)
	 */
	public void shutDownClient(String clientId)
	{
		ClientProxy proxy = (ClientProxy)appServer.getClientHost().getClientProxies().get(clientId);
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
	 * @see com.pritalia.j2db.plugins.IServerAccess#isServerProcess(java.lang.String)
	 */
	public boolean isServerProcess(String serverName)
	{
		return appServer.isServerProcess(serverName);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#isAuthenticated(java.lang.String)
	 */
	public boolean isAuthenticated(String serverName)
	{
		return appServer.isAuthenticated(serverName);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#isInMaintenanceMode()
	 */
	public boolean isInMaintenanceMode()
	{
		return appServer.getDataServer().isInGlobalMaintenanceMode();
	}

	public void setInMaintenanceMode(boolean state)
	{
		appServer.getDataServer().setGlobalMaintenanceMode(state);
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getDBServer(java.lang.String, boolean, boolean)
	 */
	public IServer getDBServer(String name, boolean load, boolean validate)
	{
		try
		{
			appServer.checkClientRepositoryAccess(name);
			return appServer.getDataServer().getServerManager().getServer(name, load, validate);
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
		return null;
	}

	public String[] getDBServerNames(boolean onlyIfLoaded, boolean with_in_memory, boolean with_views, boolean skip_repository)
	{
		String[] names = appServer.getDataServer().getServerManager().getServerNames(onlyIfLoaded, with_in_memory, with_views, skip_repository);
		if (names == null) return null;
		List<String> filteredServerNames = new ArrayList<>();
		for (String name : names)
		{
			if (ApplicationServerRegistry.get().isClientRepositoryAccessAllowed(name))
			{
				filteredServerNames.add(name);
			}
		}
		return filteredServerNames.toArray(new String[filteredServerNames.size()]);
	}

	public int getPlatform()
	{
		return Utils.getPlatform();
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#checkPasswordForUserName(java.lang.String, java.lang.String)
	 */
	public String checkPasswordForUserName(String user_name, String password) throws PritaliaException
	{
		try
		{
			return appServer.getUserManager().checkPasswordForUserName(appServer.getClientId(), user_name, password);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getUserGroups(java.lang.String)
	 */
	public String[] getUserGroups(String user_uid) throws PritaliaException
	{
		try
		{
			return appServer.getUserManager().getUserGroups(appServer.getClientId(), user_uid);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}


	/**
	 * @see com.pritalia.j2db.plugins.IServerAccess#getResource(java.lang.String)
	 */
	public URL getResource(String name)
	{
		return appServer.getResource(name);
	}

	public InputStream getResourceAsStream(String name)
	{
		return appServer.getResourceAsStream(name);
	}

}
