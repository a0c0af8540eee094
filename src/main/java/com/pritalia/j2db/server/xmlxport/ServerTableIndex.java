/*
 * Serializable wrapper around a map from string keys to sets of TableDefinition. It keeps the
 * given map itself, so later changes to that map show through.
 */
package com.pritalia.j2db.server.xmlxport;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ServerTableIndex implements Serializable
{
	public Map<String, Set<TableDefinition>> serverTables;

	public ServerTableIndex(Map<String, Set<TableDefinition>> tables)
	{
		this.serverTables = tables;
	}

}
