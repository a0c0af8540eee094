package com.pritalia.j2db.server.importer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.UUID;

/**
 * What an export collects while writing the solutions: revisions per root object, media, styles, the tables to export per server
 * and the table data sources (i18n) whose data is exported.
 */
class ExportContext
{
	boolean exportAll;

	final Map<UUID, Map<String, Integer>> revisionsByRoot = new HashMap<UUID, Map<String, Integer>>();

	/** media id (repository) or uuid -> entry name (repository) or media data */
	final Map<Object, Object> mediaEntries = new HashMap<Object, Object>();

	final Set<String> styleNames = new TreeSet<String>();

	/** server name -> table name -> table */
	final Map<String, Map<String, Table>> tablesByServer = new TreeMap<String, Map<String, Table>>();

	final Set<String> tableDataSources = new LinkedHashSet<String>();

	/** server name -> names of the tables added by name only */
	private final Map<String, Set<String>> tableNamesByServer = new HashMap<String, Set<String>>();

	void addTable(Table table)
	{
		if (table == null) return;
		Map<String, Table> tables = tablesByServer.get(table.getServerName());
		if (tables == null)
		{
			tables = new TreeMap<String, Table>();
			tablesByServer.put(table.getServerName(), tables);
		}
		tables.put(table.getName(), table);
	}

	void addTableByName(String serverName, String tableName)
	{
		Set<String> names = tableNamesByServer.get(serverName);
		if (names == null)
		{
			names = new TreeSet<String>();
			tableNamesByServer.put(serverName, names);
		}
		names.add(tableName);
	}

	boolean hasTable(String serverName, String tableName)
	{
		Map<String, Table> tables = tablesByServer.get(serverName);
		if (tables != null && tables.containsKey(tableName)) return true;
		Set<String> names = tableNamesByServer.get(serverName);
		return names != null && names.contains(tableName);
	}
}
