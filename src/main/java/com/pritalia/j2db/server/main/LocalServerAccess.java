/*
 * Grants the shared server access only to the local server client or to clients the registry
 * knows; everyone else gets null.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;

class LocalServerAccess extends ServerAccessBase
{
	final ApplicationServer applicationServer;

	LocalServerAccess(ApplicationServer a, ServerContext access)
	{
		super(a, access);
		applicationServer = a;
	}

	public IApplicationServerAccess getApplicationServerAccess(final String client_id)
	{
		// only the local server client and clients known to the registry get access
		if (DataServerImpl.LOCALSERVER_CLIENT_ID.equals(client_id) || (serverAccess.getClientRegistry().getClientProxy(client_id) != null))
		{
			return serverAccess;
		}

		return null;
	}

}
