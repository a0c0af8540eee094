/*
 * Bundles the server's repository, team repository, data server, client host, user manager, client
 * manager and performance registry behind one access object, and hands each back through a getter.
 * The one choice it makes is in getUserManager, where the local server client id may get a
 * separate UserManager built over the same data server and kept for later calls. Logout and the
 * client counts pass straight to the shared ClientManager, and license names come from
 * LicenseManagerFactory.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.dataprocessing.ClientIds;
import com.pritalia.j2db.server.dataprocessing.ClientManager;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.dataprocessing.UserManager;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;
import com.pritalia.j2db.server.shared.IPerformanceRegistry;
import com.pritalia.j2db.server.shared.IUserManager;

import java.rmi.RemoteException;

public class ApplicationServerAccess implements IApplicationServerAccess
{
	private final IRepository repository;
	private final ITeamRepository teamRepository;
	private final IDataServer dataServer;
	private final IClientHost clientHost;
	private final IUserManager userManager;
	/**
	 * Not final because it stays null until the first local server request that needs it, then
	 * holds the single instance reused after that.
	 */
	private IUserManager localUserManager;
	private final ClientManager clientManager;
	private final IPerformanceRegistry performanceRegistry;

	public ApplicationServerAccess(IRepository localRepository, ITeamRepository teamRepository, IDataServer dataServer, IClientHost clientHost,
		IUserManager userManager, ClientManager clientManager, IPerformanceRegistry performanceRegistry)
	{
		this.repository = localRepository;
		this.teamRepository = teamRepository;
		this.dataServer = dataServer;
		this.clientHost = clientHost;
		this.userManager = userManager;
		this.clientManager = clientManager;
		this.performanceRegistry = performanceRegistry;
	}

	public IClientHost getClientHost()
	{
		return clientHost;
	}

	public IRepository getRepository()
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
		// Only the local server id is treated differently, and only when the injected manager is
		// not already a UserManager; for example, with a UserManager injected, every client id,
		// the local one included, gets userManager.
		if (ClientIds.LOCALSERVER_CLIENT_ID.equals(clientID) && !(userManager instanceof UserManager))
		{
			// the local server client gets its own, lazily created user manager
			if (localUserManager == null)
			{
				// Built over the same data server this object holds, not over the injected user
				// manager.
				this.localUserManager = new UserManager(dataServer);
			}
			return localUserManager;
		}
		return userManager;
	}

	public ClientManager getClientManager()
	{
		return clientManager;
	}

	public void logout(String clientID) throws RepositoryException
	{
		// When no proxy comes back for the id, logout does nothing; otherwise the proxy stays
		// registered and only its user info is cleared.
		ClientProxy proxy = clientManager.getClientProxy(clientID);
		if (proxy != null)
		{
			proxy.getClientInfo().clearUserInfo();
		}
	}

	/**
	 * kioskTime is passed through unchanged, and ClientManager decides what counts as active.
	 */
	public int getActiveClientCount(int kioskTime)
	{
		return clientManager.getActiveClientCount(kioskTime);
	}

	public int getClientCountForInfo(String info) throws RemoteException
	{
		return clientManager.getClientCountForInfo(info);
	}


	public String[] getLicenseNames() throws RemoteException
	{
		return LicenseManagerFactory.getLicenseNames();
	}

	@Override
	public IPerformanceRegistry getFunctionPerfomanceRegistry() throws RemoteException
	{
		return performanceRegistry;
	}
}
