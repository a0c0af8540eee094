/*
 * Gives out the server's repositories and data server, gated by client ID. getClientID returns the
 * local-server client ID only when the user manager accepts the credentials. The repository
 * getters return null unless that ID checks out.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.IApplicationServerAccess;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.SQLEngine;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;

import java.rmi.RemoteException;

class ApplicationServerAccessImpl implements IApplicationServerAccess
{
	final ITeamRepository teamRepository;
	final ApplicationServer server;

	ApplicationServerAccessImpl(ApplicationServer server, ITeamRepository teamRepository)
	{
		this.server = server;
		this.teamRepository = teamRepository;
	}

	public IRemoteRepository getIRemoteRepository(String clientID) throws RemoteException
	{
		// Only an ID the SQL engine knows as a client gets the repository; any other ID gets null.
		if (server.sqlEngine.getClient(clientID) != null)
		{
			return server.repository;
		}
		return null;
	}

	public IDataServer getIDataServer() throws RemoteException
	{
		return server.sqlEngine;
	}

	public ITeamRepository getITeamRepository(String clientID) throws RemoteException
	{
		// The constant is the receiver, so a null clientID gives false instead of throwing.
		if ((SQLEngine.LOCALSERVER_CLIENT_ID).equals(clientID))
		{
			// Both must hold: a team repository was supplied and the server has team development
			// enabled.
			if (teamRepository != null && server.enableTeamDevelopment())
			{
				return teamRepository;
			}
		}
		return null;
	}

	public String getClientID(String userName, String password) throws RemoteException
	{
		try
		{
			// A null result from the password check means the credentials were rejected. A
			// PritaliaException is logged and also ends in null.
			if (server.getUserManager().checkPasswordForUserName(userName, password, true) == null) return null;
			return SQLEngine.LOCALSERVER_CLIENT_ID;
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
		}
		return null;
	}
}
