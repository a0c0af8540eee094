package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.IDataServer;

/**
 * Base of the data setups that tests run on a data server (creating and dropping the tables their solutions need).
 */
public abstract class DataServerSetup
{
	protected final IDataServer server;

	protected DataServerSetup(IDataServer server)
	{
		this.server = server;
	}
}
