package com.pritalia.j2db.util.xmlxport;

import java.util.List;
import java.util.Map;

/**
 * Gives the table definitions to export (instead of reading them from the databases).
 */
public interface ITableDefinitionsManager
{
	/**
	 * @return server name -> definitions of its tables
	 */
	Map<String, List<TableDef>> getServerTableDefs();
}
