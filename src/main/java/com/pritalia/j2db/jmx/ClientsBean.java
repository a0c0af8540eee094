/*
 * JMX bean that reads the number of connected clients from the registered server's status on each
 * call.
 */
package com.pritalia.j2db.jmx;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

public class ClientsBean implements ClientsMXBean
{
	@Override
	public int getNumberOfConnectedClients()
	{
		return ApplicationServerRegistry.get().getServerStatus().getNumberOfConnectedClients();
	}
}
