/*
 * Pairs one select value with a sort direction. Visiting stores the returned value, so a visitor
 * can swap the column.
 */
package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A sort on a select value.
 */
public final class QuerySort implements IQuerySort
{
	private static final long serialVersionUID = 1L;

	private IQuerySelectValue column;
	private final boolean ascending;

	public QuerySort(IQuerySelectValue column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}

	public IQuerySelectValue getColumn()
	{
		return column;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		column = AbstractBaseQuery.acceptVisitor(column, visitor);
	}

	@Override
	public String toString()
	{
		// For example, a column c sorted descending prints "c DESC".
		return column + (ascending ? " ASC" : " DESC");
	}
}
