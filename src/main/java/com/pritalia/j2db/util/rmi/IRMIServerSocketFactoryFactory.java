package com.pritalia.j2db.util.rmi;

import com.pritalia.j2db.util.Pair;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Supplies the socket factories of the RMI registry and the exported objects of the server, and tells the clients which factory to use.
 */
public interface IRMIServerSocketFactoryFactory
{
	public RMIServerSocketFactory getServerSocketFactory();

	public RMIClientSocketFactory getClientSocketFactory();

	public String getClientSocketFactoryFactoryName();

	public String[] getClientRmiSocketFactoryLibraries();

	public Pair<String, String>[] getClientRmiSocketFactorySettings();

	public void close();
}
