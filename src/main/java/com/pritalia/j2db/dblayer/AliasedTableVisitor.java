/*
 * Visitor that records in a caller-supplied one-element flag array whether a query refers to any
 * table other than the main table with a generated alias. A table is reported if its alias is not
 * generated, or if it is not query.getTable(). Such tables are wrapped in a VistorResult with
 * false; every other object comes back unchanged.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

class AliasedTableVisitor implements IVisitor
{
	final SqlQueryBuilder owner;

	AliasedTableVisitor(SqlQueryBuilder owner, QuerySelect query, boolean[] containsAlias)
	{
		super();
		this.owner = owner;
		this.query = query;
		this.containsAlias = containsAlias;
	}

	private final QuerySelect query;
	/**
	 * Output slot shared with the caller, which reads index 0 after the visit; it is only ever set
	 * to true here.
	 */
	private final boolean[] containsAlias;
	
	public Object visit(Object o)
	{
		if (o instanceof QueryTable)
		{
			QueryTable table = (QueryTable)o;
			// The query's own table with a generated alias goes on through the plain return, so
			// for a single-table query the flag stays unset.
			if (!table.isAliasGenerated() || !o.equals(query.getTable()))
			{
				containsAlias[0] = true;
				return new IVisitor.VistorResult(o, false);
			}
		}
		return o;
	}
	
}
