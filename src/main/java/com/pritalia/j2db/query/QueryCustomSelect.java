/*
 * Wraps sql text as a select. getTable returns null because no table is taken from the text, and
 * the one-argument constructor leaves args null.
 */
package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryTable;

/**
 * A select given as sql text.
 */
public final class QueryCustomSelect extends QueryCustomElement implements ISQLSelect
{
	private static final long serialVersionUID = 1L;

	public QueryCustomSelect(String sql)
	{
		super(sql, null);
	}

	public QueryCustomSelect(String sql, Object[] args)
	{
		super(sql, args);
	}

	public BaseQueryTable getTable()
	{
		return null;
	}
}
