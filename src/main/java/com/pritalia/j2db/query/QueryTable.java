package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A table in a query.
 * <p>
 * A table is complete as it is made, also without its catalog and schema (a temporary table, or a server that names none);
 * {@link #update(String, String)} sets the catalog and schema that the server knows the table under.
 */
public final class QueryTable extends BaseQueryTable implements IQueryElement
{
	private static final long serialVersionUID = 1L;

	private boolean complete;

	public QueryTable(String name, String dataSource, String catalogName, String schemaName)
	{
		this(name, dataSource, catalogName, schemaName, true);
	}

	public QueryTable(String name, String dataSource, String catalogName, String schemaName, boolean needsQuoting)
	{
		this(name, dataSource, catalogName, schemaName, null, needsQuoting);
	}

	public QueryTable(String name, String dataSource, String catalogName, String schemaName, String alias, boolean needsQuoting)
	{
		super(name, dataSource, catalogName, schemaName, alias, needsQuoting);
		complete = true;
	}

	public boolean isComplete()
	{
		return complete;
	}

	/**
	 * Complete the table with the catalog and schema that the server knows it under.
	 */
	public void update(String catalog, String schema)
	{
		this.catalogName = catalog;
		this.schemaName = schema;
		complete = true;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		// a table has no elements below it
	}
}
