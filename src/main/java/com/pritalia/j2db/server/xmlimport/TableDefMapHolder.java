/*
 * A serializable wrapper around a map from string keys to sets of table definitions, exposed as a
 * public mutable field.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.util.xmlxport.TableDef;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class TableDefMapHolder implements Serializable
{
	public Map<String, Set<TableDef>> tableDefs;

	public TableDefMapHolder(Map<String, Set<TableDef>> tableDefs)
	{
		// Stores the given map reference without copying it, so changes made through either
		// reference are shared.
		this.tableDefs = tableDefs;
	}
}
