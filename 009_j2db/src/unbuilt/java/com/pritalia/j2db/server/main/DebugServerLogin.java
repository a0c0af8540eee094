/*
 * Login adapter for debug clients. When the credentials carry the DEBUG_USER reference, it
 * overwrites the client's registered user uid and name with DEBUG_USER and clears its groups, then
 * hands over to the inherited login.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.shared.IDebugApplicationServer;

import java.rmi.RemoteException;

/**
 * Remote server adapter implementing IDebugApplicationServer.
 */
class DebugServerLogin extends RemoteServerAdapter implements IDebugApplicationServer
{
	final ApplicationServer server;

	private static final String DEBUG_USER = "";

	private DebugServerLogin(ApplicationServer server, RepositoryAccess repositoryAccess)
	{
		super(server, repositoryAccess, null);
		this.server = server;
	}

	DebugServerLogin(ApplicationServer server, RepositoryAccess repositoryAccess, DebugServerLogin other)
	{
		this(server, repositoryAccess);
	}

	/*
	 * Clients logging in with the debug credentials get the debug user set on their client info.
	 */
	@Override
	public ClientLogin login(Credentials credentials) throws RemoteException, RepositoryException
	{
		// This compares references with ==, not String.equals.
		if (credentials.getJscredentials() == DEBUG_USER)
		{
			ClientProxy proxy = applicationServer.getClientManager().getClientProxy(credentials.getClientId());
			// No proxy is registered for this client id yet, so nothing is overwritten and the
			// login goes on unchanged.
			if (proxy != null)
			{
				proxy.getClientInfo().setUserUid(DEBUG_USER);
				proxy.getClientInfo().setUserName(DEBUG_USER);
				proxy.getClientInfo().setUserGroups(null);
			}
		}
		// Runs in every case, after any overwrite of the client info.
		return super.login(credentials);
	}
}
