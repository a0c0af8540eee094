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
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ITaskExecuter;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.http.HttpServlet;

/**
 * Class implementing IServerAccess.
 */
public class ApplicationServerAccess implements IServerAccess
{
	private final ApplicationServer server;

	ApplicationServerAccess(ApplicationServer server)
	{
		this.server = server;
	}

	public String getServerLocalClientID()
	{
		return server.getClientId();
	}

	public Remote getRemoteService(String name)
	{
		return server.getRemoteService(name);
	}

	@Deprecated
	public void registerRMIService(String name, Remote service) throws RemoteException
	{
		server.registerService(name, service);
	}

	public void registerRemoteService(String name, Remote service) throws RemoteException
	{
		server.registerService(name, service);
	}

	@Override
	public void registerWebService(String uri, HttpServlet servlet)
	{
		server.registerWebService(uri, servlet);
	}

	public Properties getSettings()
	{
		return Settings.getInstance();
	}

	public IPluginManager getPluginManager()
	{
		return server.getPluginManager();
	}

	public Connection getDBServerConnection(String server_name)
	{
		return getDBServerConnection(server_name, null);
	}

	public Connection getDBServerConnection(String server_name, String purpose)
	{
		try
		{
			server.checkClientRepositoryAccess(server_name);
			return server.getDBServerConnection(server_name, purpose);
		}
		catch (Exception e)
		{
			Debug.error(e);
			return null;
		}
	}

	public IDataSet executeStoredProcedure(String transaction_id, String serverName, String tableNodeName, String procedure, Object[] args,
		int[] inOutTypes, int max_returned_rows, int offset) throws PritaliaException
	{
		server.checkClientRepositoryAccess(serverName);
		IDataSet[] sets = server.getDataServer().executeStoredProcedure(transaction_id, serverName, tableNodeName, procedure, args, inOutTypes,
			max_returned_rows, offset);

		if (sets == null || sets.length == 0)
		{
			return new BufferedDataSet();
		}
		else
		{
			return sets[sets.length - 1];
		}
	}

	public IDataSet[] executeStoredProcedure(String transaction_id, final String serverName, String tableNodeName, String procedure, Object[] args,
		int max_returned_rows, int offset) throws PritaliaException
	{
		server.checkClientRepositoryAccess(serverName);
		return server.getDataServer()
			.executeStoredProcedure(transaction_id, serverName, tableNodeName, procedure, args, null, max_returned_rows, offset);
	}

	public Object getNextSequence(final String serverName, final String tableNodeName, String columnName)
	{
		try
		{
			server.checkClientRepositoryAccess(serverName);
			return server.getNextSequence(serverName, tableNodeName, columnName);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	public IDataServer getDataServer()
	{
		return server.getDataServer();
	}

	public ScheduledExecutorService getExecutor()
	{
		return server.getExecutor();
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
	public void reportError(String message, Object detail)
	{
	}

	@Deprecated
	public void flushAllClientsCache(String serverName, String tableName)
	{
		notifyDataChange(serverName, tableName, null, 0, null);
	}

	public boolean flushAllClientsCache(String serverName, String tableName, String exceptClientID)
	{
		return notifyDataChange(serverName, tableName, null, 0, exceptClientID);
	}

	public boolean notifyDataChange(String serverName, String tableName, IDataSet pks, int action, String exceptClientId)
	{
		return server.getDataServer().notifyDataChange(null, serverName, tableName, pks, action, exceptClientId);
	}

	public void addPerformanceTiming(String sqlOrOther, long time)
	{
		addPerformanceTiming(null, sqlOrOther, time);
	}

	public void addPerformanceTiming(String transactionid, String sqlOrOther, long time)
	{
		server.getDataServer().getPerformanceRegistry().addPerformanceTiming(transactionid, sqlOrOther, time);
	}

	public IClientInformation[] getConnectedClients()
	{
		Map<String, ClientProxy> clients = server.getClientHost().getClients();
		IClientInformation[] clientInfoCopy = new IClientInformation[clients.size()];

		int i = 0;
		for (String clientId : clients.keySet())
		{
			ClientProxy proxy = clients.get(clientId);
			ClientInfo clientInfo = proxy.getClientInfo();
			clientInfoCopy[i++] = new ConnectedClientInfo(clientInfo.getClientId(), clientInfo.getHostIdentifier(), clientInfo.getHostName(),
				clientInfo.getHostAddress(), clientInfo.getApplicationType(), clientInfo.getUserUid(), clientInfo.getUserName(),
				new java.util.Date(clientInfo.getIdleTimestamp()));
		}

		return clientInfoCopy;
	}

	public void sendMessageToAllClients(String message)
	{
		Map<String, ClientProxy> clients = server.getClientHost().getClients();
		for (String clientId : clients.keySet())
		{
			ClientProxy proxy = clients.get(clientId);

			try
			{
				proxy.alert(message);
			}
			catch (Exception e)
			{
				Debug.error(messages[1], e);
			}
		}
	}

	public void sendMessageToClient(String clientId, String message)
	{
		ClientProxy proxy = (ClientProxy)server.getClientHost().getClients().get(clientId);
		if (proxy != null)
		{
			try
			{
				proxy.alert(message);
			}
			catch (Exception e)
			{
				Debug.error(messages[1], e);
			}
		}
	}

	public void shutDownAllClients()
	{
		Map<String, ClientProxy> clients = server.getClientHost().getClients();
		for (String clientId : clients.keySet())
		{
			ClientProxy proxy = clients.get(clientId);

			try
			{
				proxy.shutDown();
			}
			catch (Exception ex)
			{
				Debug.error(messages[0], ex);
			}
		}
	}

	public void shutDownClient(String clientId)
	{
		ClientProxy proxy = (ClientProxy)server.getClientHost().getClients().get(clientId);
		if (proxy != null)
		{
			try
			{
				proxy.shutDown();
			}
			catch (Exception ex)
			{
				Debug.error(messages[0], ex);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.plugins.IServerAccess#isServerProcess(java.lang.String)
	 */
	public boolean isServerProcess(String processid)
	{
		return server.isServerProcess(processid);
	}

	public boolean isAuthenticated(String clientId)
	{
		return server.isAuthenticated(clientId);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.plugins.IServerAccess#isInMaintenanceMode()
	 */
	public boolean isInMaintenanceMode()
	{
		return server.getDataServer().isInGlobalMaintenanceMode();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.plugins.IServerAccess#setInMaintenanceMode(boolean)
	 */
	public void setInMaintenanceMode(boolean mode)
	{
		server.getDataServer().setGlobalMaintenanceMode(mode);
	}

	public IServer getDBServer(String serverName, boolean update, boolean getServer)
	{
		try
		{
			server.checkClientRepositoryAccess(serverName);
			return server.getDataServer().getServerManager().getServer(serverName, update, getServer);
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
		return null;
	}

	public String[] getDBServerNames(boolean onlyTable, boolean checkConnections, boolean refreshFlags, boolean onlyProcedures)
	{
		String[] serverNames = server.getDataServer().getServerManager().getServerNames(onlyTable, checkConnections, refreshFlags, onlyProcedures);
		if (serverNames == null) return null;

		List<String> allowedDBServers = new ArrayList<String>();
		for (String serverName : serverNames)
		{
			if (ApplicationServerRegistry.get().isClientRepositoryAccessAllowed(serverName))
			{
				allowedDBServers.add(serverName);
			}
		}

		return allowedDBServers.toArray(new String[allowedDBServers.size()]);
	}

	public int getPlatform()
	{
		return Utils.getPlatform();
	}

	public String checkPasswordForUserName(String username, String password) throws PritaliaException
	{
		try
		{
			return server.getUserManager().checkPasswordForUserName(server.getClientId(), username, password);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String[] getUserGroups(String username) throws PritaliaException
	{
		try
		{
			return server.getUserManager().getUserGroups(server.getClientId(), username);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.plugins.IServerAccess#getResource(java.lang.String)
	 */
	public URL getResource(String resource)
	{
		return server.getResource(resource);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.plugins.IServerAccess#getResourceAsStream(java.lang.String)
	 */
	public InputStream getResourceAsStream(String resource)
	{
		return server.getResourceAsStream(resource);
	}

	private final static String[] messages = new String[2];

	static
	{
		// do not alter these lines
		messages[0] = "6/(s/09-'\u00029.s/u!,id\"k2is #$\"/pnq!}ywqv0dqav{5}/;UqZk!g4}!uZgW8y\u007fN^c/iX}%ul3sX$a'o'epl V{]%iw+xz!y`r(XQZ?Ux)`3g!p{l$s\u00023/_*q!u2k(exnm%i`|!}'v$=``(Q\\u)duhxxvqaek<{|q\u007ftqbt%*lk`6m7/3_#|_t1<`#&Z\u007fz`|`#}\u00029./`\"3`iS`t98Xu-\u0002";
		messages[1] = "2}|<UvvrwoaqquEZ+~nmaf2nuP9?R\u007fwRTD\t\t\u001a0\u001b17CD6KYI\u0002";
		// do not alter these lines
	}

}
