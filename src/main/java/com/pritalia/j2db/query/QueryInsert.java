package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * An insert into a table: the values are one array of values per column (several rows), a select or a placeholder holding either.
 */
public final class QueryInsert extends AbstractBaseQuery implements ISQLUpdate
{
	private static final long serialVersionUID = 1L;

	private QueryTable table;
	private QueryColumn[] columns;
	private Object values;

	public QueryInsert(QueryTable table)
	{
		this.table = table;
	}

	public QueryInsert(QueryTable table, QueryColumn[] columns, Object values)
	{
		this.table = table;
		this.columns = columns;
		this.values = values;
	}

	public QueryTable getTable()
	{
		return table;
	}

	public QueryColumn[] getColumns()
	{
		return columns;
	}

	public Object getValues()
	{
		return values;
	}

	/**
	 * @param values per column the values to insert, each column must have the same number of values
	 */
	public void setColumnValues(QueryColumn[] columns, Object[][] values)
	{
		if (columns.length != values.length) throw new IllegalArgumentException("columns and values differ in length");
		this.columns = columns;
		this.values = values;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		table = AbstractBaseQuery.acceptVisitor(table, visitor);
		visitAll(columns, visitor);
		values = AbstractBaseQuery.acceptVisitor(values, visitor);
	}

	@Override
	public String toString()
	{
		return "INSERT INTO " + table + ' ' + toString(columns) + " VALUES " + (values instanceof IQueryElement ? values.toString() : toString(values));
	}
}
