/*
 * Collects tables per DatabaseServer and, as a transaction listener, asks each server to flush its
 * collected tables when the transaction rolls back; a commit does nothing. A table is included
 * only if addTable was called before the rollback, and the map is never cleared here.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.ITransactable;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.persistence.DatabaseServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

class PendingTableFlusher implements ITransactable
{
	final ServerContext2 context;
	Map<DatabaseServer, List> tablesByHandler;

	private PendingTableFlusher(ServerContext2 context)
	{
		this.context = context;
		this.tablesByHandler = new HashMap<DatabaseServer, List>();
	}

	void addTable(DatabaseServer handler, Table table)
	{
		List l = tablesByHandler.get(handler);
		// The first table for a server creates its list; later ones, duplicates included, are
		// appended.
		if (l == null)
		{
			l = new ArrayList<Table>();
			tablesByHandler.put(handler, l);
		}
		l.add(table);
	}

	@Override
	public void processPostCommit()
	{
	}

	@Override
	public void processPostRollBack()
	{
		for (Entry<DatabaseServer, List> entry : tablesByHandler.entrySet())
		{
			DatabaseServer handler = entry.getKey();
			List tableList = entry.getValue();
			try
			{
				handler.flushTables(tableList);
			}
			catch (Exception e)
			{
				ServerContext2._access$0().error("", e);
			}
		}
	}

	public Map<DatabaseServer, List> getTablesByHandler()
	{
		return tablesByHandler;
	}

	// package access to the private constructor, the second argument is not used
	PendingTableFlusher(ServerContext2 context, PendingTableFlusher unused)
	{
		this(context);
	}
}
