/*
 * Server-side plugin access. It registers services and servlets, and hands out database
 * connections, the data server and sequence values. It flushes caches and notifies data changes,
 * records performance timings, messages or shuts down clients, and toggles maintenance mode.
 */
package com.pritalia.j2db.plugins;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.util.UUID;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;

import javax.servlet.http.HttpServlet;

public interface IServerAccess extends IPluginAccess
{
	String getServerLocalClientID();

	void registerRMIService(String name, Remote service) throws RemoteException;

	void registerRemoteService(String name, Remote service) throws RemoteException;

	void registerWebService(String name, HttpServlet servlet);

	Connection getDBServerConnection(String serverName);

	IDataServer getDataServer();

	Object getNextSequence(String serverName, String tableName, String columnName);

	void flushAllClientsCache(String serverName, String tableName);

	boolean notifyDataChange(String serverName, String tableName, IDataSet pks, int action, String clientID);

	void addPerformanceTiming(String actionName, long elapsedTime);

	/**
	 * This overload returns a timer UUID. Pass that UUID to endPerformanceTiming with the same
	 * client id to close that timing.
	 */
	UUID addPerformanceTiming(String clientID, String actionName, long elapsedTime, String tag);

	void endPerformanceTiming(String clientID, UUID timerID, String tag);

	void sendMessageToAllClients(String message);

	void sendMessageToClient(String clientID, String message);

	/**
	 * Shuts down every client except the one whose ID is given.
	 */
	void shutDownAllClients(String exceptThisClientID);

	void shutDownClient(String clientID);

	boolean isServerProcess(String clientId);

	boolean isInMaintenanceMode();

	void setInMaintenanceMode(boolean maintenanceMode);

	IDataNotifyService getDataNotifyService();

	<T> T getPluginInstance(Class<T> interfaceClass);
}
