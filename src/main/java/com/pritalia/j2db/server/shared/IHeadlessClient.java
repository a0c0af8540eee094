package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.plugins.IClientPluginAccess;

/**
 * A client without user interface that the server runs a solution in.
 */
public interface IHeadlessClient
{
	public IClientPluginAccess getPluginAccess();

	public Object getDataProviderValue(String contextName, String dataprovider);

	public Object setDataProviderValue(String contextName, String dataprovider, Object value);

	public void shutDown(boolean force);
}
