/*
 * Carries raw sql text and the values for its ? markers. Visiting reaches only the args, because
 * the sql string holds no query elements.
 */
package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseAbstractBaseQuery;
import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * Sql given as text, with the values for its ? parameters.
 */
public class QueryCustomElement implements IQueryElement
{
	private static final long serialVersionUID = 1L;

	private final String sql;
	private Object[] args;

	public QueryCustomElement(String sql, Object[] args)
	{
		this.sql = sql;
		this.args = args;
	}

	public String getSql()
	{
		return sql;
	}

	public Object[] getArgs()
	{
		return args;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		AbstractBaseQuery.visitAll(args, visitor);
	}

	@Override
	public String toString()
	{
		// Null or empty args print the sql alone; otherwise the sql is followed by the args.
		return args == null || args.length == 0 ? sql : sql + ' ' + BaseAbstractBaseQuery.toString(args);
	}
}
