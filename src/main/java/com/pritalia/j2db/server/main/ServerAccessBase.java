package com.pritalia.j2db.server.main;

/**
 * The application server entry point (ApplicationServerBase) over the services of one kind of client, which its subclasses hand out as
 * serverAccess.
 */
abstract class ServerAccessBase extends ApplicationServerBase
{
	protected final ServerContext serverAccess;

	ServerAccessBase(ApplicationServer server, ServerContext access)
	{
		super(server, access, null);
		serverAccess = access;
	}
}
