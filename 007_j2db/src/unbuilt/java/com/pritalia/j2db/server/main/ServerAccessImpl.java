/*
 * Holds the repositories, data server, client registry and user manager behind the application
 * server access interface, giving them out through plain getters. The user manager is chosen per
 * client: the local server client gets a LocalUserManager unless the configured one already is
 * one. Logout looks the client up in the registry and clears its user info.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.ClientDataCoordinator;
import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.dataprocessing.ClientProxyRegistry;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.dataprocessing.LocalUserManager;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;
import com.pritalia.j2db.server.shared.IUserManager;

import java.rmi.RemoteException;

/**
 * Access to local Application Server repository,
 * 
 */
public class ServerAccessImpl implements IApplicationServerAccess
{
	private final IRemoteRepository repository;
	private final ITeamRepository teamRepository;
	private final IDataServer dataServer;

	private final ClientProxyRegistry clientRegistry;
	private final IUserManager userManager;
	/**
	 * Not final because it is created on first request by the local server client and then reused.
	 */
	private IUserManager localUserManager;

	public ServerAccessImpl(IRemoteRepository repository, ITeamRepository teamRepository, IDataServer dataServer, ClientProxyRegistry clientRegistry,
		IUserManager um)
	{
		this.repository = repository;
		this.teamRepository = teamRepository;
		this.dataServer = dataServer;
		this.clientRegistry = clientRegistry;
		this.userManager = um;
	}

	public ClientProxyRegistry getClientRegistry()
	{
		return clientRegistry;
	}

	public IRemoteRepository getRepository()
	{
		return repository;
	}

	public IDataServer getDataServer()
	{
		return dataServer;
	}

	public ITeamRepository getTeamRepository()
	{
		return teamRepository;
	}

	public IUserManager getUserManager(String clientID) throws RemoteException
	{
		// Applies only when the id equals the local server client id and the injected manager is
		// not already a LocalUserManager; in every other case the injected manager is returned.
		if (ClientDataCoordinator.LOCALSERVER_CLIENT_ID.equals(clientID) && !(userManager instanceof LocalUserManager))
		{
			if (localUserManager == null)
			{
				localUserManager = new LocalUserManager(dataServer);
			}
			return localUserManager;
		}
		return userManager;
	}

	public void logout(String client_id) throws RepositoryException
	{
		ClientProxy clientProxy = clientRegistry.getClientProxy(client_id);
		// An id unknown to the registry makes logout do nothing.
		if (clientProxy != null)
		{
			clientProxy.getClientInfo().clearUserInfo();
		}
	}

}
