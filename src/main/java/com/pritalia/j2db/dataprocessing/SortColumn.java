/*
 * Pairs a table column with a sort direction, stored as ASCENDING (0) or DESCENDING (1). The name
 * and data provider id are read from the column on each call rather than copied.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;

import java.io.Serializable;

/**
 * A column with a sort direction, e.g. a column of a table index.
 */
public class SortColumn implements Serializable
{
	public static final int ASCENDING = 0;
	public static final int DESCENDING = 1;

	private final Column column;
	private int sortOrder;

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.sortOrder = ascending ? ASCENDING : DESCENDING;
	}

	public SortColumn(Column column)
	{
		this(column, true);
	}

	public Column getColumn()
	{
		return column;
	}

	public String getDataProviderID()
	{
		// Goes to the column on each call, so it needs a non-null column.
		return column.getDataProviderID();
	}

	public String getName()
	{
		return column.getName();
	}

	public int getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	@Override
	public String toString()
	{
		// Any order other than ASCENDING prints " desc", e.g. "id desc", including values outside
		// 0 and 1 set through setSortOrder.
		return getName() + (sortOrder == ASCENDING ? " asc" : " desc"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
