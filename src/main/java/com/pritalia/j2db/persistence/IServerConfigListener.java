package com.pritalia.j2db.persistence;

/**
 * Told when the configuration of a database server changes; a null old config means a new server, a null new config a deleted one.
 */
public interface IServerConfigListener
{
	public void serverConfigurationChanged(ServerConfig oldConfig, ServerConfig newConfig);
}
