/*
 * Keeps, per server name, a lazily created list of pending tables, and tears down a server's
 * client state through the shared coordinator. addPendingTable appends tables one at a time, and
 * removePendingTables hands them back in one batch while also clearing that server's entry.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.ITable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ClientTableRegistry implements ITempTableRegistry
{
	private ClientTableRegistry(ClientDataCoordinator clientDataCoordinator)
	{
		this.transaction = clientDataCoordinator;
		pendingTables = null;
	}

	private Map<String, List<ITable>> pendingTables;
	final ClientDataCoordinator transaction;

	/**
	 * Releases the server's transactions, then its client locks, then unregisters it, and only
	 * after that drops its temporary tables, passing null for the other two arguments.
	 */
	public void dropServerData(String serverName)
	{
		transaction.transactionManager.releaseTransactions(serverName);
		transaction.lockManager.releaseClientLocks(serverName);
		transaction.unregisterClient(serverName);

		transaction.dropTemporaryTable(serverName, null, null);

	}

	/**
	 * Adds a pending table for this server.
	 */
	public void addPendingTable(String serverName, ITable table)
	{
		if (pendingTables == null)
		{
			pendingTables = new HashMap<String, List<ITable>>();
		}
		List<ITable> list = pendingTables.get(serverName);
		if (list == null)
		{
			list = new ArrayList<ITable>();
			pendingTables.put(serverName, list);
		}
		list.add(table);
	}

	/**
	 * Removes and returns the pending tables for this server, or null if there are none.
	 * 
	 * @param serverName
	 */
	public List<ITable> removePendingTables(String serverName)
	{
		return pendingTables == null ? null : pendingTables.remove(serverName);
	}
}
