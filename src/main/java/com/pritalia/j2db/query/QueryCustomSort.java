package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A sort given as sql text.
 */
public final class QueryCustomSort implements IQuerySort
{
	private static final long serialVersionUID = 1L;

	private final String sort;

	public QueryCustomSort(String sort)
	{
		this.sort = sort;
	}

	public String getSort()
	{
		return sort;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		// nothing below sql text
	}

	@Override
	public String toString()
	{
		return sort;
	}
}
