/*
 * Wraps sql text and its ? arguments as an update statement; getTable returns null, as no table is
 * read from the text.
 */
package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryTable;

/**
 * An update statement given as sql text.
 */
public final class QueryCustomUpdate extends QueryCustomElement implements ISQLUpdate
{
	private static final long serialVersionUID = 1L;

	public QueryCustomUpdate(String sql, Object[] args)
	{
		super(sql, args);
	}

	public BaseQueryTable getTable()
	{
		return null;
	}
}
