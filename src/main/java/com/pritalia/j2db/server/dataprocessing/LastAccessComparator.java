package com.pritalia.j2db.server.dataprocessing;

import java.util.Comparator;

/**
 * Orders client proxies by the time their message queue is due (earliest first), then by client id.
 */
class LastAccessComparator implements Comparator<ClientProxy>
{
	public int compare(ClientProxy o1, ClientProxy o2)
	{
		long delta = o1.getQueueTimestamp() - o2.getQueueTimestamp();
		return delta > 0 ? 1 : (delta < 0 ? -1 : o1.getClientInfo().getClientId().compareTo(o2.getClientInfo().getClientId()));
	}
}
