package com.pritalia.j2db.server.dataprocessing;

/**
 * Callback that receives a client id.
 */
public interface ClientIdListener
{
	public void onClientId(String clientId);
}
