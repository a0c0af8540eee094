/*
 * Records, per client id, the tables added for that client, and tears a client down through the
 * coordinator. The map is created on the first addTable call. dropClientTables forgets the
 * client's recorded tables, removes the client from the coordinator and then asks the coordinator
 * to drop that client's temporary tables.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.ITable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TempTableTracker implements TableTracker
{
	private Map<String, List<ITable>> tablesByName;
	final ClientDataCoordinator manager;

	private TempTableTracker(ClientDataCoordinator manager)
	{
		super();
		this.manager = manager;
		tablesByName = null;
	}

	public void dropClientTables(String clientId)
	{
		ClientDataCoordinator.getLockManager(manager).getClientLocks(clientId);
		removeTables(clientId);
		manager.removeClient(clientId);
		manager.dropTemporaryTable(clientId, null, null);
	}

	public void addTable(String clientId, ITable table)
	{
		if (tablesByName == null)
		{
			tablesByName = new HashMap<String, List<ITable>>();
		}
		List<ITable> clientTables = tablesByName.get(clientId);
		if (clientTables == null)
		{
			clientTables = new ArrayList<ITable>();
			tablesByName.put(clientId, clientTables);
		}
		clientTables.add(table);
	}

	public List<ITable> removeTables(String clientId)
	{
		// Returns null when nothing was ever added or when this client has no recorded tables.
		return (tablesByName == null ? null : tablesByName.remove(clientId));
	}

	// package access to the private constructor
	TempTableTracker(ClientDataCoordinator manager, TempTableTracker ignored)
	{
		this(manager);
	}
}
