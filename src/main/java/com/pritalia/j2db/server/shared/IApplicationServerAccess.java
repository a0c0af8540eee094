/*
 * Declares the remote services available to one client, obtained from
 * IApplicationServer.getApplicationServerAccess with a client id. Most methods return shared
 * server objects; getUserManager and logout take the client id again. Every call can fail with
 * RemoteException.
 */
package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server services a registered client gets over RMI.
 */
public interface IApplicationServerAccess extends Remote
{
	public IClientHost getClientHost() throws RemoteException;

	public IRemoteRepository getRepository() throws RemoteException;

	public IDataServer getDataServer() throws RemoteException;

	public ITeamRepository getTeamRepository() throws RemoteException;

	public IUserManager getUserManager(String clientID) throws RemoteException;

	/**
	 * Logging out can also fail with RepositoryException.
	 */
	public void logout(String clientID) throws RemoteException, RepositoryException;

	public String[] getLicenseNames() throws RemoteException;

	public IPerfomanceRegistry getFunctionPerfomanceRegistry() throws RemoteException;
}
