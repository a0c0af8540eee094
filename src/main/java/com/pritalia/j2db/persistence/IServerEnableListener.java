package com.pritalia.j2db.persistence;

/**
 * Told when a database server is enabled or disabled.
 */
public interface IServerEnableListener
{
	public void serverEnabled(IServer server, boolean enabled);
}
