package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A delete of the rows of a table that match a condition.
 */
public final class QueryDelete extends AbstractBaseQuery implements ISQLUpdate
{
	private static final long serialVersionUID = 1L;

	private QueryTable table;
	private AndCondition condition;

	public QueryDelete(QueryTable table)
	{
		this.table = table;
	}

	public QueryTable getTable()
	{
		return table;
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
		condition = AbstractBaseQuery.acceptVisitor(condition, visitor);
	}

	@Override
	public String toString()
	{
		return "DELETE FROM " + table + (condition == null ? "" : " WHERE " + condition);
	}
}
