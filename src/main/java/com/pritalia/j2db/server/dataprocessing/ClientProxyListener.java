package com.pritalia.j2db.server.dataprocessing;

/**
 * Callback that receives a ClientProxy.
 */
public interface ClientProxyListener
{
	public void onClientProxy(ClientProxy proxy);
}
