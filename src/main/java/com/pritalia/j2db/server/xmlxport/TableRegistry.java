/*
 * Groups tables by server name, each group mapping table name to Table, and maintains them through
 * addTable, removeTable and hasTable. The other maps and sets are created empty, while ignored
 * starts null.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.persistence.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class TableRegistry
{
	final SolutionXmlExporter owner;
	boolean dirty;
	Map tableCache;
	Map tablesByServer;
	Set pendingNames;
	Set loaded;
	Set ignored;
	Map metadata;

	private TableRegistry(final SolutionXmlExporter owner)
	{
		this.owner = owner;
		this.tableCache = new HashMap();
		this.tablesByServer = new HashMap();
		this.pendingNames = new HashSet();
		this.loaded = new HashSet();
		this.ignored = null;
		this.metadata = new HashMap();
	}

	void addTable(Table table)
	{
		// Null tables are ignored; a table with the same server name and table name replaces the
		// earlier one.
		if (table == null) return;

		final String serverName = table.getServerName();
		HashMap<String, Table> bucket = (HashMap<String, Table>)tablesByServer.get(serverName);
		if (bucket == null)
		{
			bucket = new HashMap<String, Table>();
			tablesByServer.put(serverName, bucket);
		}

		bucket.put(table.getName(), table);
	}

	void removeTable(Table table)
	{
		if (table == null) return;

		// Removing from an unknown server does nothing, and a group that becomes empty stays in
		// the map.
		final Map bucket = (Map)tablesByServer.get(table.getServerName());
		if (bucket != null)
		{
			bucket.remove(table.getName());
		}
	}

	boolean hasTable(String serverName, String tableName)
	{
		// Lookups use exact, case-sensitive keys, so "Orders" and "orders" are different tables.
		final Map bucket = (Map)tablesByServer.get(serverName);
		return (bucket != null) && bucket.containsKey(tableName);
	}

}
