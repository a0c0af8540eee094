package com.pritalia.j2db.query;

import java.util.List;

/**
 * Conditions of which at least one must hold.
 */
public final class OrCondition extends AndOrCondition
{
	private static final long serialVersionUID = 1L;

	public OrCondition()
	{
		super();
	}

	public OrCondition(List<ISQLCondition> conditions)
	{
		super(conditions);
	}

	@Override
	public String getInfix()
	{
		return "or";
	}

	/**
	 * Combine two conditions, either may be null.
	 * 
	 * @return null when both are null, the other one when one is null, else the or of both
	 */
	public static ISQLCondition or(ISQLCondition c1, ISQLCondition c2)
	{
		if (c1 == null) return c2;
		if (c2 == null) return c1;
		OrCondition or = new OrCondition();
		or.addCondition(c1);
		or.addCondition(c2);
		return or;
	}
}
