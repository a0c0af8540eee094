/*
 * Collects tables per server through addTable, and flush then hands each server its list through
 * flushTables. Any exception from a server is logged and swallowed, so a failure does not escape
 * flush.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.persistence.datasource.TableFlushHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlushQueue implements TableFlushHandler
{
	final SolutionImportHelper owner;
	Map<Server, List<Table>> tablesByServer;

	protected FlushQueue(final SolutionImportHelper owner)
	{
		this.owner = owner;
		this.tablesByServer = new HashMap<Server, List<Table>>();
	}

	void addTable(Server server, Table table)
	{
		// The server's list is created on first use; adding the same table twice puts it in the
		// list twice.
		List<Table> list = tablesByServer.get(server);
		if (list == null)
		{
			list = new ArrayList<Table>();
			tablesByServer.put(server, list);
		}
		list.add(table);
	}

	@Override
	public void prepare()
	{
	}

	@Override
	public void flush()
	{
		// When ImportConstants.debugLevel is not 0, the loop ends after the first server, so later
		// servers' tables are not flushed. The map is not cleared, so calling flush again sends
		// the same tables again.
		final int level = ImportConstants.debugLevel;
		for (Map.Entry<Server, List<Table>> entry : tablesByServer.entrySet())
		{
			final Server server = entry.getKey();
			final List<Table> list = entry.getValue();
			try
			{
				server.flushTables(list);
			}
			catch (Exception e)
			{
				SolutionImportHelper.LOG.error(e);
			}
			if (level != 0) break;
		}
	}

	public Map<Server, List<Table>> getTablesByServer()
	{
		return tablesByServer;
	}
}
