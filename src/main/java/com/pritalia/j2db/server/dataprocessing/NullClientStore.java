package com.pritalia.j2db.server.dataprocessing;

/**
 * Client stats logger used when the logging of client stats is off: it writes nothing.
 */
class NullClientStore extends ClientStatsLogger
{
	NullClientStore(ClientManager owner)
	{
		super(owner, null);
	}
}
