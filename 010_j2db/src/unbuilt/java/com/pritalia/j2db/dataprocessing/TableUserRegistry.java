/*
 * Keeps a per-client list of the tables each client uses, creating the map on first use.
 * releaseClient clears the client's state and resources through the engine.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.ITable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TableUserRegistry implements ClientEventListener
{
	private Map<String, List<ITable>> tableUsers;
	final SQLEngine engine;

	private TableUserRegistry(SQLEngine sqlEngine)
	{
		super();
		this.engine = sqlEngine;
		tableUsers = null;
	}

	public void releaseClient(String clientID)
	{
		SQLEngine.getClientStateRegistry(engine).removeClient(clientID);
		SQLEngine.getClientResourceRegistry(engine).releaseClient(clientID);
		engine.removeClientFromTableUsers(clientID);
		engine.dropTemporaryTable(clientID, null, null);
	}

	public void addTableUser(String clientID, ITable table)
	{
		// Until the first add, the map is null, so removeTableUsers returns null.
		if (tableUsers == null)
		{
			tableUsers = new HashMap<>();
		}
		List<ITable> list = tableUsers.get(clientID);
		if (list == null)
		{
			list = new ArrayList<>();
			tableUsers.put(clientID, list);

		}
		// A table added twice for one client appears twice in its list.
		list.add(table);
	}

	public List<ITable> removeTableUsers(String client_id)
	{
		// Removing the entry means a second call for the same client returns null.
		return tableUsers == null ? null : tableUsers.remove(client_id);
	}

}
