package com.pritalia.j2db.dataprocessing;

/**
 * A client connected to the server, as the server status shows it.
 */
public interface IClient
{
	public ClientInfo getClientInfo();
}
