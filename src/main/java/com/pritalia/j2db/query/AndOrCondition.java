/*
 * Keeps an own list of conditions that subclasses join with their infix, for example "(a and b)".
 * Visiting may replace entries in place.
 */
package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of conditions joined by one infix operator.
 */
public abstract class AndOrCondition implements ISQLCondition
{
	private static final long serialVersionUID = 1L;

	private final List<ISQLCondition> conditions;

	public AndOrCondition()
	{
		conditions = new ArrayList<ISQLCondition>();
	}

	public AndOrCondition(List<ISQLCondition> conditions)
	{
		// Copies the given list, so later changes to the caller's list do not affect this
		// condition; a null list gives an empty one.
		this.conditions = conditions == null ? new ArrayList<ISQLCondition>() : new ArrayList<ISQLCondition>(conditions);
	}

	/**
	 * @return the sql operator between the conditions
	 */
	public abstract String getInfix();

	/**
	 * Add a condition, a null condition is ignored.
	 */
	public void addCondition(ISQLCondition condition)
	{
		if (condition != null)
		{
			conditions.add(condition);
		}
	}

	public List<ISQLCondition> getConditions()
	{
		return conditions;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		// Each visited condition is stored back at its index, so a visitor can swap one condition
		// for another.
		AbstractBaseQuery.visitAll(conditions, visitor);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder().append('(');
		for (int i = 0; i < conditions.size(); i++)
		{
			// The infix goes only between conditions: two conditions give "(a and b)", one gives
			// "(a)" and none give "()".
			if (i > 0) sb.append(' ').append(getInfix()).append(' ');
			sb.append(conditions.get(i));
		}
		return sb.append(')').toString();
	}
}
