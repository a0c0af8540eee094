package com.pritalia.j2db.persistence;

/**
 * Told when the server manager adds or removes a server.
 */
public interface ServerListener
{
	public void serverAdded(Server server);

	public void serverRemoved(Server server);
}
