/*
 * Orders client proxies by last access time, oldest first, using client id to break ties.
 */
package com.pritalia.j2db.server.dataprocessing;

import java.util.Comparator;

class ClientProxyByLastAccessComparator implements Comparator<ClientProxy>
{
	private ClientProxyByLastAccessComparator()
	{
		// Disallow external construction.
	}

	public int compare(ClientProxy o1, ClientProxy o2)
	{
		// The long difference is turned into -1, 0 or 1 rather than cast to int, which could drop
		// high bits and flip the sign.
		long delta = (o1.getLastAccessed() - o2.getLastAccessed());
		return (delta > 0 ? 1 : (delta < 0 ? -1 : o1.getClientInfo().getClientId().compareTo(o2.getClientInfo().getClientId())));
	}
}
