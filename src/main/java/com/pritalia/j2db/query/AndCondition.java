package com.pritalia.j2db.query;

import java.util.List;

/**
 * Conditions that must all hold.
 */
public final class AndCondition extends AndOrCondition
{
	private static final long serialVersionUID = 1L;

	public AndCondition()
	{
		super();
	}

	public AndCondition(List<ISQLCondition> conditions)
	{
		super(conditions);
	}

	@Override
	public String getInfix()
	{
		return "and";
	}

	/**
	 * Combine two conditions, either may be null.
	 * 
	 * @return null when both are null, the other one when one is null, else the and of both
	 */
	public static ISQLCondition and(ISQLCondition c1, ISQLCondition c2)
	{
		if (c1 == null) return c2;
		if (c2 == null) return c1;
		AndCondition and = new AndCondition();
		and.addCondition(c1);
		and.addCondition(c2);
		return and;
	}
}
