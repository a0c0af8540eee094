package com.pritalia.j2db.jmx;

/**
 * The clients connected to the server over JMX.
 */
public interface ClientsMXBean
{
	int getNumberOfConnectedClients();
}
