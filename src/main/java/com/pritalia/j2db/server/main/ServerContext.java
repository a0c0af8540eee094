package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.dataprocessing.ClientManager;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.dataprocessing.UserManager;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;
import com.pritalia.j2db.server.shared.IPerfomanceRegistry;
import com.pritalia.j2db.server.shared.IUserManager;

import java.rmi.RemoteException;

/**
 * The services one kind of client reaches through the application server: repository, team repository, data server, client host and user
 * manager. The server keeps one for its own use and one, with filtered repository and client host, that it exports to remote clients.
 */
public class ServerContext implements IApplicationServerAccess
{
	private final IRemoteRepository repository;
	private final ITeamRepository teamRepository;
	private final IDataServer dataServer;
	private final IClientHost clientHost;
	private final IUserManager userManager;
	private IUserManager localUserManager;
	private final ClientManager clientRegistry;
	private final IPerfomanceRegistry performanceRegistry;

	public ServerContext(IRemoteRepository repository, ITeamRepository teamRepository, IDataServer dataServer, IClientHost clientHost, IUserManager userManager,
		ClientManager clientRegistry, IPerfomanceRegistry performanceRegistry)
	{
		this.repository = repository;
		this.teamRepository = teamRepository;
		this.dataServer = dataServer;
		this.clientHost = clientHost;
		this.userManager = userManager;
		this.clientRegistry = clientRegistry;
		this.performanceRegistry = performanceRegistry;
	}

	public IClientHost getClientHost()
	{
		return clientHost;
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

	/**
	 * The local server client gets its own user manager when the configured one is not the default.
	 */
	public IUserManager getUserManager(String clientID) throws RemoteException
	{
		if (DataServerImpl.LOCALSERVER_CLIENT_ID.equals(clientID) && !(userManager instanceof UserManager))
		{
			if (localUserManager == null)
			{
				localUserManager = new UserManager(dataServer);
			}
			return localUserManager;
		}
		return userManager;
	}

	/**
	 * @return the registry of the connected clients
	 */
	public ClientManager getClientRegistry()
	{
		return clientRegistry;
	}

	public void logout(String clientID) throws RemoteException, RepositoryException
	{
		ClientProxy proxy = clientRegistry.getClientProxy(clientID);
		if (proxy != null)
		{
			proxy.getClientInfo().clearUserInfo();
		}
	}

	public String[] getLicenseNames() throws RemoteException
	{
		return LicenseFacade.getLicenseNames();
	}

	public IPerfomanceRegistry getFunctionPerfomanceRegistry() throws RemoteException
	{
		return performanceRegistry;
	}
}
