/*
 * Keeps imported tables grouped by server name, then table name, so later import steps can add,
 * drop or look them up. The private constructor starts every map and set empty, and only addTable
 * fills the server map.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.UUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class TableCache
{
	Map<UUID, Map<String, Integer>> sequencesByUuid;
	Map<String, Map<String, Table>> tablesByServer;// server name -> table name -> table
	Set<String> knownNames;
	Set<String> pendingNames;
	Map<Comparable< ? >, Object> values;
	final ImportServer owner;

	private TableCache(ImportServer owner)
	{
		this.owner = owner;
		sequencesByUuid = new HashMap<UUID, Map<String, Integer>>();
		tablesByServer = new HashMap<String, Map<String, Table>>();
		knownNames = new HashSet<String>();
		pendingNames = new HashSet<String>();
		values = new HashMap<Comparable< ? >, Object>();

	}

	TableCache(ImportServer owner, TableCache ignored)
	{
		this(owner);
	}

	/**
	 * Creates the per-server map the first time a server name is seen. A later table with the same
	 * server and table name replaces the earlier one.
	 */
	void addTable(Table table)
	{
		if (table == null)
		{
			return;
		}
		Map<String, Table> tables2 = tablesByServer.get(table.getServerName());
		if (tables2 == null)
		{
			tables2 = new HashMap<String, Table>();
			tablesByServer.put(table.getServerName(), tables2);
		}
		tables2.put(table.getName(), table);
	}

	/**
	 * Null names, unknown servers and unknown tables are all ignored. A server map whose last
	 * table is removed stays in place, and hasTable then returns false for it.
	 */
	void removeTable(String serverName, String tableName)
	{
		if (serverName == null || tableName == null) return;
		Map<String, Table> tables2 = tablesByServer.get(serverName);
		if (tables2 != null)
		{
			tables2.remove(tableName);
		}
	}

	boolean hasTable(String serverName, String tableName)
	{
		// There is no null check here, so a null server or table name simply finds no entry and
		// returns false, unless a table was added under null.
		Map<String, Table> tables2 = tablesByServer.get(serverName);
		if (tables2 != null)
		{
			return tables2.containsKey(tableName);
		}
		return false;
	}
}
