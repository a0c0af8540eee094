package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * An update of columns of a table with values, on a condition.
 */
public final class QueryUpdate extends AbstractBaseQuery implements ISQLUpdate
{
	private static final long serialVersionUID = 1L;

	private QueryTable table;
	private final List<QueryColumn> columns = new ArrayList<QueryColumn>();
	private final List<IQuerySelectValue> values = new ArrayList<IQuerySelectValue>();
	private AndCondition condition;

	public QueryUpdate(QueryTable table)
	{
		this.table = table;
	}

	public QueryTable getTable()
	{
		return table;
	}

	/**
	 * Set a column to a value: a select value, or any other value (a placeholder as well) that is bound as a parameter.
	 */
	public void addValue(QueryColumn column, Object value)
	{
		columns.add(column);
		values.add(value instanceof IQuerySelectValue ? (IQuerySelectValue)value : new QueryColumnValue(value, null));
	}

	public List<QueryColumn> getColumns()
	{
		return columns;
	}

	public List<IQuerySelectValue> getValues()
	{
		return values;
	}

	/**
	 * Add a condition, and-ed with the conditions already there.
	 */
	public void addCondition(ISQLCondition c)
	{
		if (c == null) return;
		if (condition == null) condition = new AndCondition();
		condition.addCondition(c);
	}

	public AndCondition getCondition()
	{
		return condition;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		table = AbstractBaseQuery.acceptVisitor(table, visitor);
		visitAll(columns, visitor);
		visitAll(values, visitor);
		condition = AbstractBaseQuery.acceptVisitor(condition, visitor);
	}

	@Override
	public String toString()
	{
		return "UPDATE " + table + " SET " + columns + " = " + values + (condition == null ? "" : " WHERE " + condition);
	}
}
