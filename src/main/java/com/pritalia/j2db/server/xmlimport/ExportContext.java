package com.pritalia.j2db.server.xmlimport;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

/**
 * What the solution exporter collects while writing: the revisions of the written persists per root object, the media, the styles,
 * the tables to export per server and the i18n data sources.
 */
class ExportContext
{
	final SolutionXmlExporter exporter;

	/** the servers to find tables added by name in; null: the server's service registry's */
	private final IServerManagerInternal serverManager;

	boolean includeAllTables;

	/** root object uuid -> persist uuid -> revision */
	final Map<UUID, Map<String, Integer>> persistUuids = new HashMap<UUID, Map<String, Integer>>();

	/** media id -> entry name, entry name -> media data */
	final Map<Object, Object> mediaIds = new HashMap<Object, Object>();

	final Set<String> styleNames = new TreeSet<String>();

	/** server name -> table name -> table */
	final Map<String, Map<String, Table>> tablesByServer = new TreeMap<String, Map<String, Table>>();

	final Set<String> i18nDataSources = new LinkedHashSet<String>();

	ExportContext(SolutionXmlExporter exporter, IServerManagerInternal serverManager)
	{
		this.exporter = exporter;
		this.serverManager = serverManager;
	}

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

	/**
	 * Add the table of that server by name (an i18n table); a table that is not found is left out.
	 */
	void addTable(String serverName, String tableName)
	{
		if (containsTable(serverName, tableName)) return;
		IServerManagerInternal servers = serverManager;
		if (servers == null && ApplicationServerRegistry.getServiceRegistry() != null)
		{
			servers = ApplicationServerRegistry.getServiceRegistry().getService(IServerManagerInternal.class);
		}
		try
		{
			IServer server = servers == null ? null : servers.getServer(serverName);
			if (server != null) addTable((Table)server.getTable(tableName));
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	boolean containsTable(String serverName, String tableName)
	{
		Map<String, Table> tables = tablesByServer.get(serverName);
		return tables != null && tables.containsKey(tableName);
	}
}
