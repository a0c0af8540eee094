/*
 * Describes a table by name and alias with a set of ColumnInfo2 entries for a FormLoader; the
 * column set starts empty, while name and alias start null.
 */
package com.pritalia.j2db.server.xmlimport;

import java.util.HashSet;
import java.util.Set;

class TableInfo
{
	final FormLoader context;
	String name;
	String alias;
	Set<ColumnInfo2> columns;

	private TableInfo(FormLoader context)
	{
		this.context = context;
		name = null;
		alias = null;
		columns = new HashSet<ColumnInfo2>();
	}

	// the second argument is not used
	TableInfo(FormLoader context, TableInfo other)
	{
		this(context);
	}
}
