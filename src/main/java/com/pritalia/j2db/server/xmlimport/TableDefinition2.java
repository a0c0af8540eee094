package com.pritalia.j2db.server.xmlimport;

import java.util.HashSet;
import java.util.Set;

class TableDefinition2
{
	final ServerContext context;
	String name;
	String schema;
	String catalog;
	Set<ColumnDefinition2> columns;

	private TableDefinition2(ServerContext context)
	{
		this.context = context;
		this.name = null;
		this.schema = null;
		this.catalog = null;
		this.columns = new HashSet<ColumnDefinition2>();
	}

	// package access to the private constructor, the second argument is not used
	TableDefinition2(ServerContext context, TableDefinition2 unused)
	{
		this(context);
	}
}
