/*
 * Collects tables per server through addTable, and flushAll hands each server its whole list in
 * one flushTables call. A failure on one server is logged, and the loop goes on with the others.
 * clear does nothing, so the lists survive flushAll and a second flush sends the same tables
 * again.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.persistence.datasource.TableFlusher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table flusher implementation that batches tables by server and flushes them per server.
 * 
 */
class ServerTableFlusher implements TableFlusher
{
	Map<Server, List> tablesByServer;
	final SolutionImporter context;

	ServerTableFlusher(SolutionImporter context)
	{
		this.context = context;
		tablesByServer = new HashMap<Server, List>();
	}

	void addTable(Server server, Table table)
	{
		// The first table for a server creates its list; the same table added twice appears twice.
		List list = tablesByServer.get(server);
		if (list == null)
		{
			list = new ArrayList();
			tablesByServer.put(server, list);
		}
		list.add(table);
	}

	/**
	 * @see com.pritalia.j2db.persistence.datasource.TableFlusher#flushAll()
	 */
	public void flushAll()
	{

		for (Map.Entry<Server, List> entry : tablesByServer.entrySet())
		{
			Server server = entry.getKey();
			List tables = entry.getValue();
			try
			{
				server.flushTables(tables);
			}
			catch (Exception e)
			{
				SolutionImporter.log.error(e);
			}
		}
	}

	/**
	 * @see com.pritalia.j2db.persistence.datasource.TableFlusher#clear()
	 */
	public void clear()
	{
	}

	/**
	 * Returns the live map, so changes made by callers affect later flushes.
	 */
	public Map<Server, List> getTablesByServer()
	{
		return tablesByServer;
	}
}
