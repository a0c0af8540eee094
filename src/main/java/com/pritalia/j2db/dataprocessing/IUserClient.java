/*
 * Remote callback interface, so every method declares RemoteException: each call goes from the
 * server across RMI to an exported client. A call to a client that cannot be reached fails with
 * that exception.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.scripting.StartupArguments;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The callback a client exports to the server; the server sends it messages through it.
 */
public interface IUserClient extends Remote
{
	public void alert(String message) throws RemoteException;

	public void closeSolution() throws RemoteException;

	public void notifyDataChange(String server_name, String table_name, IDataSet data, int action, Object[] pks) throws RemoteException;

	public void flushCachedDatabaseData(String dataSource) throws RemoteException;

	public void activateSolutionMethod(String methodName, StartupArguments arguments) throws RemoteException;

	/**
	 * When the client is unreachable, the server gets a RemoteException here rather than false.
	 */
	public boolean isAlive() throws RemoteException;

	public void shutDown() throws RemoteException;

	public String getClientStatusLine() throws RemoteException;
}
