/*
 * Wraps a map from string keys to sets of TableDefinition; the constructor keeps the given map
 * itself, not a copy.
 */
package com.pritalia.j2db.persistence.datamodel;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ColumnIndex implements Serializable
{
	public ColumnIndex(Map<String, Set<TableDefinition>> m)
	{
		super();
		entries = m;
	}

	public Map<String, Set<TableDefinition>> entries;
}
