package com.pritalia.j2db.util.xmlxport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pritalia.j2db.persistence.ITransactable;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;

/**
 * The transaction of an import: remembers the tables it changed per server, so that a rollback can flush them (drop the cached definitions).
 */
public class ImportTransactable implements ITransactable
{
	private final Map<DatabaseServer, List<Table>> tables = new HashMap<DatabaseServer, List<Table>>();

	public void addTable(DatabaseServer server, Table table)
	{
		List<Table> list = tables.get(server);
		if (list == null)
		{
			list = new ArrayList<Table>();
			tables.put(server, list);
		}
		if (!list.contains(table)) list.add(table);
	}

	public void processPostCommit()
	{
		tables.clear();
	}

	public void processPostRollBack()
	{
		for (Map.Entry<DatabaseServer, List<Table>> entry : tables.entrySet())
		{
			try
			{
				entry.getKey().flushTables(entry.getValue());
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		tables.clear();
	}
}
