package com.pritalia.j2db.persistence;

import com.pritalia.j2db.persistence.datasource.TableFlusher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table flush registry.
 */
class TableFlushRegistry implements TableFlusher
{
	/**
	 * Construct the flush table registry for the given importer.
	 *
	 * @param importer the current root importer.
	 */
	TableFlushRegistry(RepositoryImporter importer)
	{
		this.root = importer;
		this.tablesByServer = new HashMap<Server, List<Table>>();
	}

	/**
	 * Register a table to be flushed on its server.
	 */
	void addTable(Server server, Table table)
	{
		List<Table> tables = tablesByServer.get(server);
		if (tables == null)
		{
			tables = new ArrayList<Table>();
			tablesByServer.put(server, tables);
		}
		tables.add(table);
	}

	/*
	 * @see com.pritalia.j2db.persistence.datasource.TableFlusher#clear()
	 */
	public void clear()
	{
		// intentionally empty: registered tables are kept
	}

	/*
	 * @see com.pritalia.j2db.persistence.datasource.TableFlusher#flushAll()
	 */
	public void flushAll()
	{
		for (Map.Entry<Server, List<Table>> entry : tablesByServer.entrySet())
		{
			Server server = entry.getKey();
			List<Table> tables = entry.getValue();
			try
			{
				server.flushTables(tables);
			}
			catch (Exception ex)
			{
				RepositoryImporter.getLog().error(ex);
			}
		}
	}

	/**
	 * Get the tables by server.
	 *
	 * @return the tables by server.
	 */
	public Map<Server, List<Table>> getTablesByServer()
	{
		return this.tablesByServer;
	}

	/**
	 * Map containing all tables by server that are to be flushed.
	 */
	Map<Server, List<Table>> tablesByServer;

	final RepositoryImporter root;
}
