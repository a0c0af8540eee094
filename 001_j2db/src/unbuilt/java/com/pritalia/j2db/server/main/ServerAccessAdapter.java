/*
 * Hands out the shared ApplicationServerAccess to the local server client id and to any client id
 * the client manager can find a proxy for; every other id gets null. The package constructor
 * ignores its last argument and delegates to the private one.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.dataprocessing.ClientIds;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;
import com.pritalia.j2db.server.util.ApplicationServerAccessProvider;

class ServerAccessAdapter extends BaseApplicationServerAccess implements ApplicationServerAccessProvider
{
	final ApplicationServer ApplicationServer;

	private ServerAccessAdapter(ApplicationServer ApplicationServer, ApplicationServerAccess access)
	{
		super(ApplicationServer, access, null);
		this.ApplicationServer = ApplicationServer;
	}

	public IApplicationServerAccess getApplicationServerAccess(String clientId)
	{
		if (ClientIds.LOCALSERVER_CLIENT_ID.equals(clientId) || ApplicationServer.getClientManager().findClientProxy(clientId) != null)
		{
			return serverAccess;
		}
		return null;
	}

	ServerAccessAdapter(ApplicationServer ApplicationServer, ApplicationServerAccess access, ServerAccessAdapter unused)
	{
		this(ApplicationServer, access);
	}
}
