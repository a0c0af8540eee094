/*
 * Holds a MediaLoader with a name, alias and url, all null at first, and an initially empty hash
 * set of ColumnInfo objects.
 */
package com.pritalia.j2db.persistence;

import java.util.HashSet;
import java.util.Set;

class TableState
{
	final MediaLoader tableRepository;
	String name = null;
	String alias = null;
	String url = null;
	Set<ColumnInfo> columns = new HashSet<ColumnInfo>();

	TableState(MediaLoader tableRepository)
	{
		this.tableRepository = tableRepository;
	}
}
