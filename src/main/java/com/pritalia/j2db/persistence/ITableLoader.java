package com.pritalia.j2db.persistence;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Loads the tables of a server from another source than the database meta data.
 */
public interface ITableLoader
{
	/**
	 * Fill the map with the tables of the server, by name.
	 *
	 * @return true when the table list is complete
	 */
	public boolean loadTables(LinkedHashMap<String, Table> tables, IServerInternal server) throws Exception;

	public void loadAllColumnInfo(Collection<Table> tables, IServerInternal server) throws Exception;
}
