package com.pritalia.j2db.server.shared;

/**
 * The registry of the clients connected to the server.
 */
public interface IClientManagerInternal
{
	public IClientInternal getClient(String clientId);
}
