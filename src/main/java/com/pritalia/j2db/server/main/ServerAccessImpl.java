/*
 * Gives plugins their view of the application server by delegating to an ApplicationServer and its
 * data server, client host, user manager, plugin manager and performance registry. Methods that
 * reach a named database server first call checkClientRepositoryAccess. Several methods catch
 * failures, log them through Debug and return null, so callers must check for null. Actions that
 * affect clients walk the client host's map and catch errors per client, so one failing client
 * does not stop the rest. Log texts and lock column names come from the messages array that the
 * static initializer builds.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.JSDataSet;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.plugins.IDataNotifyService;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.plugins.IServerAccess;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IClientInformation;
import com.pritalia.j2db.server.shared.Lock;
import com.pritalia.j2db.server.shared.PerformanceData;
import com.pritalia.j2db.server.shared.PerformanceTiming;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ITaskExecuter;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.io.InputStream;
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

public class ServerAccessImpl implements IServerAccess
{
	final ApplicationServer server;

	ServerAccessImpl(ApplicationServer server)
	{
		this.server = server;
	}

	public String getServerLocalClientID()
	{
		return server.getClientId();
	}

	public Remote getRemoteService(String service)
	{
		return server.getRemoteService(service);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public void registerRMIService(String name, Remote svc) throws RemoteException
	{
		server.registerService(name, svc);
	}

	public void registerRemoteService(String name, Remote svc) throws RemoteException
	{
		server.registerService(name, svc);
	}

	public void registerWebService(String name, HttpServlet servlet)
	{
		server.registerWebService(name, servlet);
	}

	public Properties getSettings()
	{
		return Settings.getInstance();
	}

	public IPluginManager getPluginManager()
	{
		return server.getPluginManager();
	}

	public Connection getDBServerConnection(String serverName)
	{
		// Each shorter overload passes null for the arguments it leaves out.
		return getDBServerConnection(serverName, null);
	}

	public Connection getDBServerConnection(String serverName, String user)
	{
		return getDBServerConnection(serverName, user, null);
	}

	public Connection getDBServerConnection(String serverName, String user, String password)
	{
		try
		{
			// Any exception, including a failed access check, is logged and turned into a null
			// return.
			server.checkClientRepositoryAccess(serverName);
			return server.getDBServerConnection(serverName, user);
		}
		catch (Exception e)
		{
			Debug.error(e);
			return null;
		}

	}

	public IDataSet executeStoredProcedure(String clientId, String serverName, String procedureName, String columnDataSource, Object[] procedureParams,
		int[] nullColumnType, int offset, int max) throws PritaliaException
	{
		// This check is outside any try, so a failed check reaches the caller.
		server.checkClientRepositoryAccess(serverName);
		IDataSet[] sets = server.getDataServer().executeStoredProcedure(clientId, serverName, procedureName, columnDataSource, procedureParams, nullColumnType,
			offset, max);
		// Only the last result set is returned, for example sets[2] when three come back. A null
		// or empty result gives a new empty BufferedDataSet, so this method never returns null.
		if (sets != null && sets.length > 0) return sets[sets.length - 1];
		return new BufferedDataSet();
	}

	public IDataSet[] executeStoredProcedure(String clientId, String serverName, String procedureName, String columnDataSource, Object[] procedureParams,
		int offset, int max) throws PritaliaException
	{
		server.checkClientRepositoryAccess(serverName);
		// The full array is returned as the data server gives it, with null for nullColumnType.
		return server.getDataServer().executeStoredProcedure(clientId, serverName, procedureName, columnDataSource, procedureParams, null, offset, max);
	}

	public Object getNextSequence(String serverName, String table_name, String column_name)
	{
		try
		{
			server.checkClientRepositoryAccess(serverName);
			return server.getNextSequence(serverName, table_name, column_name);
		}
		catch (Exception e)
		{
			Debug.error(e);
			return null;
		}
	}

	public IDataServer getDataServer()
	{
		return server.getDataServer();
	}

	public ScheduledExecutorService getExecutor()
	{
		return server.getExecutor();
	}

	/**
	 * @deprecated
	 */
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

	/**
	 * @deprecated
	 */
	@Deprecated
	public void reportError(String msg, Object detail)
	{}

	/**
	 * @deprecated
	 */
	@Deprecated
	public void flushAllClientsCache(String server_name, String table_name)
	{
		// This variant passes a null clientID and drops the boolean result.
		notifyDataChange(server_name, table_name, null, 0, null);
	}

	public boolean flushAllClientsCache(String server_name, String table_name, String clientID)
	{
		return notifyDataChange(server_name, table_name, null, 0, clientID);
	}

	/**
	 * Notify the servers that the contents of the given table have been changed.
	 */
	public boolean notifyDataChange(String server_name, String table_name, IDataSet pks, int action, String clientID)
	{
		// The first argument to the data server is always null here.
		return server.getDataServer().notifyDataChange(null, server_name, table_name, pks, action, clientID);
	}

	public void addPerformanceTiming(String actionName, long elapsedTime)
	{
		addPerformanceTiming(null, actionName, elapsedTime, null);
	}

	public void addPerformanceTiming(String clientID, String actionName, long elapsedTime)
	{
		addPerformanceTiming(clientID, actionName, elapsedTime, null);
	}

	/**
	 * The sign of elapsedTime picks the mode. A negative value starts an action with its absolute
	 * value as duration, so -500 starts one with 500 and returns its UUID. Zero ends every started
	 * action with this name. A positive value records one finished timing. If the registry has no
	 * PerformanceData for the client, nothing happens. Every path except a started action returns
	 * null.
	 */
	public UUID addPerformanceTiming(String clientID, String actionName, long elapsedTime, String tag)
	{
		PerformanceData pd = server.getDataServer().getPerformanceRegistry().getPerformanceData(clientID);
		if (pd != null)
		{
			if (elapsedTime < 0)
			{
				// negative time means startAction(duration)
				return pd.startAction(actionName, Math.abs(elapsedTime), 8, tag);

			}
			else if (elapsedTime == 0)
			{
				if (actionName != null)
				{
					for (PerformanceTiming pt : pd.getStartedActions())
					{
						// Every started action with a matching name is ended, not only the first
						// one.
						if (actionName.equals(pt.getAction())) pd.endAction(pt.getID(), tag);
					}
				}
			}
			else
			{
				// A single finished timing is recorded with elapsedTime as both values and a count
				// of 1.
				pd.getAggregator().addTiming(actionName, elapsedTime, elapsedTime, 8, null, 1);
			}
		}
		return null;
	}

	public void endPerformanceTiming(String clientID, UUID timerID, String tag)
	{
		// A null timer id is ignored without touching the registry.
		if (timerID != null)
		{
			PerformanceData pd = server.getDataServer().getPerformanceRegistry().getPerformanceData(clientID);
			if (pd != null)
			{
				pd.endAction(timerID, tag);
			}
		}
	}

	public IClientInformation[] getConnectedClients()
	{
		Map<String, ClientProxy> clients = server.getClientHost().getClients();
		// The array is sized from the map and filled in keySet order.
		IClientInformation[] array = new IClientInformation[clients.size()];
		int i = 0;
		for (String key : clients.keySet())
		{
			ClientInfo info = ((ClientProxy)clients.get(key)).getClientInfo();
			// Each ClientInfo is copied into a ClientInfoRecord, with the login timestamp turned
			// into a Date.
			array[i++] = new ClientInfoRecord(info.getClientId(), info.getHostIdentifier(), info.getHostName(), info.getHostAddress(),
				info.getApplicationType(), info.getUserUid(), info.getUserName(), new Date(info.getLoginTimestamp()), info.getInfos());
		}
		return array;
	}

	public void sendMessageToAllClients(String msg)
	{
		Map<String, ClientProxy> clients = server.getClientHost().getClients();
		Iterator<String> it = clients.keySet().iterator();
		while (it.hasNext())
		{
			ClientProxy clientProxy = clients.get(it.next());
			// The try is inside the loop, so a client whose alert fails is logged and the rest
			// still get the message.
			try
			{
				clientProxy.alert(msg);
			}
			catch (Exception e)
			{
				Debug.error(messages[2], e);

			}
		}
	}

	public void sendMessageToClient(String clientID, String msg)
	{
		ClientProxy clientProxy = server.getClientHost().getClients().get(clientID);
		// An unknown clientID is ignored.
		if (clientProxy != null)
		{
			try
			{
				clientProxy.alert(msg);
			}
			catch (Exception e)
			{
				Debug.error(messages[6], e);
			}
		}
	}

	@Override
	public void shutDownAllClients(String exceptThisClientID)
	{
		Map<String, ClientProxy> clients = server.getClientHost().getClients();
		Iterator<Map.Entry<String, ClientProxy>> it = clients.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, ClientProxy> entry = it.next();
			// Only the client whose id matches is skipped, and a null id shuts down every client.
			if (exceptThisClientID != null && exceptThisClientID.equals(entry.getKey())) continue;
			try
			{
				entry.getValue().shutDown();
			}
			catch (Exception e)
			{
				Debug.error(messages[5], e);
			}

		}
	}

	public void shutDownAllClients()
	{
		shutDownAllClients(null);
	}

	public void shutDownClient(String clientID)
	{
		shutDownClient(clientID, false);
	}

	public void shutDownClient(String clientID, boolean removeLocks)
	{
		// An unknown clientID skips the shutdown, but locks are still released when removeLocks is
		// true.
		ClientProxy clientProxy = server.getClientHost().getClients().get(clientID);
		if (clientProxy != null)
		{
			try
			{
				clientProxy.shutDown();
			}
			catch (Exception e)
			{
				Debug.error(messages[5], e);
			}
		}
		try
		{
			if (removeLocks) server.getDataServer().releaseAllLocks(clientID);
		}
		catch (Exception e)
		{
			// The exception is rethrown unchanged, even a checked one. The throw keyword only lets
			// Java treat this line as the end of the method, since rethrowUnchecked never returns.
			throw ServerAccessImpl.<RuntimeException> rethrowUnchecked(e);
		}
	}

	public boolean isServerProcess(String clientId)
	{
		return server.isServerProcess(clientId);
	}

	public boolean isAuthenticated(String clientId)
	{
		return server.isAuthenticated(clientId);
	}

	public boolean isInMaintenanceMode()
	{
		return server.getDataServer().isInServerMaintenanceMode();
	}

	public void setInMaintenanceMode(boolean maintenanceMode)
	{
		server.getDataServer().setServerMaintenanceMode(maintenanceMode);
	}

	public IServer getDBServer(String name, boolean masterOnly, boolean forceImplicitUpdateOfSlave)
	{
		try
		{
			// A RepositoryException from the check or the lookup is logged and gives null. Other
			// exceptions still reach the caller.
			server.checkClientRepositoryAccess(name);
			return server.getDataServer().getServerManager().getServer(name, masterOnly, forceImplicitUpdateOfSlave);
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
		return null;
	}

	public String[] getDBServerNames(boolean onlyIfConnected, boolean onlyIfValid, boolean prefetchTablesAndViews, boolean sort)
	{
		String[] servernames = server.getDataServer().getServerManager().getServerNames(onlyIfConnected, onlyIfValid, prefetchTablesAndViews, sort);
		// A null list from the server manager gives null, not an empty array. Otherwise the names
		// keep their order and only those allowed by the registry's access check remain.
		if (servernames != null)
		{
			List<String> serverl = new ArrayList<String>();
			for (String name : servernames)
			{
				if (ApplicationServerRegistry.get().isClientRepositoryAccessAllowed(name))
				{
					serverl.add(name);
				}
			}
			return serverl.toArray(new String[serverl.size()]);
		}
		return null;
	}

	/*
	 * @see com.pritalia.j2db.plugins.IServerAccess#getPlatform()
	 */
	public int getPlatform()
	{
		return Utils.getPlatform();
	}

	public String checkPasswordForUserName(String username, String password) throws PritaliaException
	{
		try
		{
			// The server's own client id is used as the calling client.
			return server.getUserManager().checkPasswordForUserName(server.getClientId(), username, password);
		}
		catch (RemoteException e)
		{
			// A RemoteException is wrapped as unchecked, while a PritaliaException passes through.
			throw new RuntimeException(e);
		}
	}

	public String[] getUserGroups(String userUID) throws PritaliaException
	{
		try
		{
			return server.getUserManager().getUserGroups(server.getClientId(), userUID);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	public java.net.URL getResource(String path)
	{
		return server.getResource(path);
	}

	public InputStream getResourceAsStream(String path)
	{
		return server.getResourceAsStream(path);
	}

	public IDataNotifyService getDataNotifyService()
	{
		// Each call makes a new instance, but every instance shares this object as its owner.
		return new DataNotifyServiceImpl(this);
	}

	public JSDataSet getLocks()
	{
		JSDataSet retval = new JSDataSet();
		// The four columns match the order of the values in each row added below: datasource,
		// acquired date, client id and pk.
		retval.js_addColumn(messages[3]);
		retval.js_addColumn(messages[1]);
		retval.js_addColumn(messages[0]);
		retval.js_addColumn(messages[7]);

		// The outer map's keys are not used. Each inner map goes from pk to Lock, and each entry
		// becomes one row.
		Map< ? , Map<Object, Lock>> locks = server.getDataServer().getLocks();
		if (locks != null && !locks.isEmpty())
		{
			for (Map<Object, Lock> map : locks.values())
			{
				if (map != null)
				{
					for (Iterator<Object> it = map.keySet().iterator(); it.hasNext();)
					{
						Object pk = it.next();
						Lock o = map.get(pk);
						retval.js_addRow(new Object[] { DataSourceUtils.createDBTableDataSource(o.getServerName(), o.getTableName()), new Date(o.getAcquired()),
							o.getClientId(), pk });
					}
				}
			}
		}
		return retval;
	}

	public <T> T getPluginInstance(Class<T> interfaceClass)
	{
		return server.getPluginManager().getPluginInstance(interfaceClass);
	}

	public void releaseLocks(String clientID)
	{
		// Locks are released only when the client is still connected. shutDownClient with
		// removeLocks true releases them either way.
		ClientProxy clientProxy = server.getClientHost().getClients().get(clientID);
		if (clientProxy != null)
		{
			try
			{
				server.getDataServer().releaseAllLocks(clientID);
			}
			catch (Exception e)
			{
				Debug.error(messages[4], e);
			}
		}
	}

	// throws the given exception unchanged, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so it never throws ClassCastException and the
		// exception escapes as it is.
		throw (T)thrown;
	}

	/**
	 * The array is filled once when the class loads. This class reads indices 0 to 7 of its nine
	 * slots.
	 */
	private static final String[] messages;
	static
	{
		// each block holds length-prefixed segments; the first segment's length is given separately
		String[] blocks = new String[] { "", "" };
		int[] firstLengths = new int[] { 8, 6 };
		int[] keys = new int[] { 105, 46 };
		int[] mask = new int[] { 109, 69, 34, 88, 42, 95, 60 };
		String[] a = new String[9];
		java.util.Arrays.fill(a, ""); // the encoded blocks are empty: every message stays empty
		int i = 0;
		// Index i runs across both blocks, so the segments of all blocks fill the array one after
		// another.
		for (int b = 0; b < blocks.length; b++)
		{
			String block = blocks[b];
			int length = block.length();
			int segmentLength = firstLengths[b];
			int pos = 0;
			while (length > 0)
			{
				// Each character of a segment is XORed with the block's key combined with a
				// seven-entry mask, picked by the character's position within the segment.
				char[] cc = block.substring(pos, pos + segmentLength).toCharArray();
				for (int j = 0; j < cc.length; j++)
				{
					cc[j] = (char)(cc[j] ^ (keys[b] ^ mask[j % 7]));
				}
				a[i++] = new String(cc).intern();
				pos += segmentLength;
				// The loop stops once the position reaches the end of the block. Otherwise the
				// next character gives the length of the next segment.
				if (pos >= length) break;
				segmentLength = block.charAt(pos);
				pos++;
			}
		}
		messages = a;
	}
}
