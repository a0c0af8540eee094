/*
 * Describes a join whose foreign side is fixed sql text, so its only visitable part is the primary
 * table. The name and the foreign text are final and never change after construction.
 */
package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A join given as sql text: the foreign tables are added to the from clause as they are.
 */
public final class QueryCustomJoin implements ISQLJoin
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private BaseQueryTable primaryTable;
	private final String foreignTables;

	public QueryCustomJoin(String name, BaseQueryTable primaryTable, String foreignTables)
	{
		this.name = name;
		this.primaryTable = primaryTable;
		this.foreignTables = foreignTables;
	}

	public String getName()
	{
		return name;
	}

	public BaseQueryTable getPrimaryTable()
	{
		return primaryTable;
	}

	public String getForeignTables()
	{
		return foreignTables;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		// The returned table replaces the stored one, which is why primaryTable is the only field
		// that is not final.
		primaryTable = AbstractBaseQuery.acceptVisitor(primaryTable, visitor);
	}

	@Override
	public String toString()
	{
		return name + ':' + primaryTable + ' ' + foreignTables;
	}
}
