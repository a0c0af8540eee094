package com.pritalia.j2db.server.main;

/**
 * The application server entry point clients get: solution definitions, login, remote services (see ApplicationServerBase), and the access to the
 * server services for the local server client or a registered client (LocalServerAccess).
 */
class ApplicationServerBase2 extends LocalServerAccess
{
	ApplicationServerBase2(ApplicationServer server, ServerContext serverContext, ApplicationServerBase unused)
	{
		super(server, serverContext);
	}
}
