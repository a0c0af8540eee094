/*
 * Remote client registry reachable over RMI: register takes an IUserClient with its ClientInfo,
 * later calls name that client by a String id, and every call may throw RemoteException.
 */
package com.pritalia.j2db.dataprocessing;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

public interface IClientHost extends Remote
{
	public void pushClientInfo(String clientId, ClientInfo info) throws RemoteException;

	public Object[] register(IUserClient client, ClientInfo clientInfo) throws RemoteException;

	public void unregister(String clientId) throws RemoteException;

	public boolean isRegistered(String clientId) throws RemoteException;

	public Date getServerTime(String clientId) throws RemoteException;
}
