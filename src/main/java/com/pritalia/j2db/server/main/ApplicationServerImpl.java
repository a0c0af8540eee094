package com.pritalia.j2db.server.main;

/**
 * The application server entry point registered in the local service registry, for clients started in the server process.
 */
class ApplicationServerImpl extends ApplicationServerBase2
{
	ApplicationServerImpl(ApplicationServer server, ServerContext serverContext)
	{
		super(server, serverContext, null);
	}
}
