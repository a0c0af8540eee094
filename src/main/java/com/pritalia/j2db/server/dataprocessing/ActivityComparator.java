package com.pritalia.j2db.server.dataprocessing;

import java.util.Comparator;

/**
 * Orders client proxies by the time of their last message flush (oldest first), then by client id.
 */
class ActivityComparator implements Comparator<ClientProxy>
{
	public int compare(ClientProxy o1, ClientProxy o2)
	{
		long delta = o1.getFlushTimestamp() - o2.getFlushTimestamp();
		return delta > 0 ? 1 : (delta < 0 ? -1 : o1.getClientInfo().getClientId().compareTo(o2.getClientInfo().getClientId()));
	}
}
