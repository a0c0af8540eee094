/*
 * Gives plugin code an IServerAccess in which only two methods do real work: getPluginManager
 * returns a PluginManager built from a given directory, and getSettings returns what
 * Settings.getInstance() supplies. Every other method does nothing, or returns null, false or
 * zero. Callers must therefore handle null results from lookups such as connections, servers,
 * client lists and executors.
 */
package com.pritalia.j2db.plugins;

import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.server.IClientInformation;
import com.pritalia.j2db.util.ITaskExecuter;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.http.HttpServlet;

/**
 * Dummy IServerAccess implementation.
 */
public class DummyServerAccess implements IServerAccess
{

	private final PluginManager pluginManager;

	public DummyServerAccess(File pluginDir)
	{
		// getAbsolutePath resolves a relative directory against the working directory once, here
		// in the constructor, so the manager keeps that path even if the working directory changes
		// later.
		pluginManager = new PluginManager(pluginDir.getAbsolutePath());
	}

	public IPluginManager getPluginManager()
	{
		// Each call returns the same instance, created once in the constructor.
		return pluginManager;
	}


	public void addPerformanceTiming(String appServerName, long time)
	{
	}

	public void flushAllClientsCache(String serverName, String tableName)
	{
	}

	public boolean flushAllClientsCache(String serverName, String tableName, String action)
	{
		// False is returned for every server, table and action, so a caller cannot use the result
		// to learn whether a flush took place.
		return false;
	}

	public IClientInformation[] getConnectedClients()
	{
		// Null rather than an empty array, so callers must check before iterating; the same holds
		// for getDBServerNames.
		return null;
	}

	public IServer getDBServer(String serverName, boolean checkConnected, boolean checkValid)
	{
		return null;
	}

	public Connection getDBServerConnection(String serverName, String transactionId)
	{
		return null;
	}

	public Connection getDBServerConnection(String serverName)
	{
		return null;
	}

	public Properties getSettings()
	{
		// No own copy is kept; each call asks Settings.getInstance() again.
		return Settings.getInstance();
	}

	public String[] getDBServerNames(boolean checkConnected, boolean checkValid, boolean checkLazyInit, boolean checkConfigured)
	{
		return null;
	}

	public Object getNextSequence(String serverName, String tableName, String columnName)
	{
		return null;
	}

	public int getPlatform()
	{
		return 0;
	}

	public int getReleaseNumber()
	{
		return 0;
	}

	public ITaskExecuter getThreadPool()
	{
		return null;
	}

	public String getVersion()
	{
		return null;
	}

	public void registerRMIService(String name, Remote service) throws RemoteException
	{
	}

	public void registerWebService(String name, HttpServlet servlet)
	{
	}

	public boolean notifyDataChange(String script, String tenantDatasource, IDataSet insertSQL, int changeType, String tenantId)
	{
		return false;
	}

	public void reportError(String msg, Object val)
	{
	}

	public void sendMessageToAllClients(String message)
	{
	}

	public void sendMessageToClient(String clientID, String message)
	{
	}

	public void shutDownAllClients()
	{
	}

	public void shutDownClient(String clientID)
	{
	}

	public boolean isInMaintenanceMode()
	{
		return false;
	}

	public void setInMaintenanceMode(boolean maintenance)
	{
	}

	public ScheduledExecutorService getExecutor()
	{
		return null;
	}
}
