/*
 * Extends the solution-filtering access so a guest login can be recognized: when the credentials
 * carry the guest marker instance, the registered client proxy gets the marker as user uid and
 * name before the normal inherited login runs.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.persistence.RepositoryException;

import java.rmi.RemoteException;

class GuestLoginServerAccess extends SolutionFilteringServerAccess
{
	final ApplicationServer applicationServer2;

	private GuestLoginServerAccess(ApplicationServer a, ServerContext access)
	{
		super(a, access);
		applicationServer2 = a;
	}

	@Override
	public ClientLogin login(Credentials credentials) throws RemoteException, RepositoryException
	{
		// Uses ==, so only credentials holding this same interned instance match, not an equal
		// string built elsewhere.
		if (credentials.getJscredentials() == guestUserMarker)
		{
			// set the guest user marker on the client before the regular login
			ClientProxy clientProxy = serverAccess.getClientRegistry().getClientProxy(credentials.getClientId());
			if (clientProxy != null)
			{
				clientProxy.getClientInfo().setUserUid(guestUserMarker);
				clientProxy.getClientInfo().setUserName(guestUserMarker);
				// Clearing the groups keeps a guest from keeping groups left from an earlier login
				// on this proxy.
				clientProxy.getClientInfo().setUserGroups(null);
			}
		}
		return super.login(credentials);
	}

	// compared by reference to recognize the guest user
	private static final String guestUserMarker = "".intern();
}
