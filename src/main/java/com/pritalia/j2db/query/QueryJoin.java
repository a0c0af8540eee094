/*
 * Links a primary table to a foreign table through a condition and one of four join type codes.
 * The condition is always held as an AndCondition, so callers of getCondition need no type check.
 * A visit may replace both tables and the condition.
 */
package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A join from a primary table to a foreign table on a condition.
 */
public final class QueryJoin implements ISQLJoin
{
	private static final long serialVersionUID = 1L;

	public static final int INNER_JOIN = 0;
	public static final int LEFT_OUTER_JOIN = 1;
	public static final int RIGHT_OUTER_JOIN = 2;
	public static final int FULL_JOIN = 3;

	private final String name;
	private BaseQueryTable primaryTable;
	private QueryTable foreignTable;
	private AndCondition condition;
	private final int joinType;

	/**
	 * @param joinType one of {@link #INNER_JOIN}, {@link #LEFT_OUTER_JOIN}, {@link #RIGHT_OUTER_JOIN}, {@link #FULL_JOIN}
	 */
	public QueryJoin(String name, BaseQueryTable primaryTable, QueryTable foreignTable, ISQLCondition condition, int joinType)
	{
		this.name = name;
		this.primaryTable = primaryTable;
		this.foreignTable = foreignTable;
		// An AndCondition is kept as the same object the caller passed in, so later changes
		// through either reference show in both. Any other condition is wrapped in a new
		// AndCondition.
		if (condition instanceof AndCondition)
		{
			this.condition = (AndCondition)condition;
		}
		else
		{
			this.condition = new AndCondition();
			this.condition.addCondition(condition);
		}
		// The join type is stored without checking it against the four constants.
		this.joinType = joinType;
	}

	public String getName()
	{
		return name;
	}

	public BaseQueryTable getPrimaryTable()
	{
		return primaryTable;
	}

	public QueryTable getForeignTable()
	{
		return foreignTable;
	}

	public AndCondition getCondition()
	{
		return condition;
	}

	public int getJoinType()
	{
		return joinType;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		primaryTable = AbstractBaseQuery.acceptVisitor(primaryTable, visitor);
		foreignTable = AbstractBaseQuery.acceptVisitor(foreignTable, visitor);
		condition = AbstractBaseQuery.acceptVisitor(condition, visitor);
	}

	@Override
	public String toString()
	{
		// The join type prints as its number; for example, a left outer join from a to b named j
		// reads "j:a 1 b on " followed by the condition.
		return new StringBuilder().append(name).append(':').append(primaryTable).append(' ').append(joinType).append(' ').append(foreignTable).append(
			" on ").append(condition).toString();
	}
}
