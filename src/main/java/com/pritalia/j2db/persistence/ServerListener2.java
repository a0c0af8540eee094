package com.pritalia.j2db.persistence;

/**
 * Receives notifications about changes to a server.
 */
public interface ServerListener2
{
	/**
	 * Notification that a server has changed.
	 *
	 * @param server the affected server
	 * @param deleted whether the server has been deleted
	 */
	void serverChanged(IServer server, boolean deleted);
}
