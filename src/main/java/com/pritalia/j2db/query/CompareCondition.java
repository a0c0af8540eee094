package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseAbstractBaseQuery;

/**
 * A comparison of a value with another value (a select value, a placeholder or a plain value): a set condition on one key with one value, so
 * the generator renders it as any set condition.
 */
public final class CompareCondition extends SetCondition
{
	private static final long serialVersionUID = 1L;

	public CompareCondition(int operator, IQuerySelectValue operand1, Object operand2)
	{
		super(operator, new IQuerySelectValue[] { operand1 }, new Object[][] { new Object[] { operand2 } }, true);
	}

	public int getOperator()
	{
		return getOperators()[0];
	}

	public IQuerySelectValue getOperand1()
	{
		return getKeys()[0];
	}

	public Object getOperand2()
	{
		return ((Object[][])getValues())[0][0];
	}

	@Override
	public String toString()
	{
		int operator = getOperator();
		int op = operator & OPERATOR_MASK;
		Object operand2 = getOperand2();
		return new StringBuilder().append(getOperand1()).append(' ').append(op < OPERATOR_STRINGS.length ? OPERATOR_STRINGS[op] : String.valueOf(op)).append(
			(operator & CASEINSENTITIVE_MODIFIER) != 0 ? "#" : "").append((operator & ORNULL_MODIFIER) != 0 ? "^" : "").append(' ').append(
			operand2 instanceof IQueryElement ? String.valueOf(operand2) : BaseAbstractBaseQuery.toString(operand2)).toString();
	}
}
