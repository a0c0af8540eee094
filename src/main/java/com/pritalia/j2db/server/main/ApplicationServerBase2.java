package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;

/**
 * The application server entry point clients get: solution definitions, login, remote services (see ApplicationServerBase), and the access to the
 * server services for a registered client.
 */
class ApplicationServerBase2 extends ApplicationServerBase
{
	ApplicationServerBase2(ApplicationServer server, ServerContext serverContext, ApplicationServerBase unused)
	{
		super(server, serverContext, unused);
	}

	/**
	 * @return the server services for the local server client or a client the server knows, else null
	 */
	public IApplicationServerAccess getApplicationServerAccess(String clientId)
	{
		if (DataServerImpl.LOCALSERVER_CLIENT_ID.equals(clientId) || context.getClientRegistry().getClientProxy(clientId) != null)
		{
			return context;
		}
		return null;
	}
}
