package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseAbstractBaseQuery;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.Arrays;

/**
 * A condition on a set of keys against a set of values: the values are one array of values per key, a subselect or a placeholder holding
 * either.
 * <p>
 * With and set, a row matches when for one of the value rows all keys compare true (key in values); else the negated form.
 */
public class SetCondition implements ISQLCondition
{
	private static final long serialVersionUID = 1L;

	private final int[] operators;
	private IQuerySelectValue[] keys;
	private Object values;
	private final boolean andCondition;

	/**
	 * @param operator the operator for every key, one of the operator codes of {@link com.pritalia.base.query.IBaseSQLCondition} with modifiers
	 */
	public SetCondition(int operator, IQuerySelectValue[] keys, Object values, boolean andCondition)
	{
		this.operators = new int[keys.length];
		Arrays.fill(operators, operator);
		this.keys = keys;
		this.values = values;
		this.andCondition = andCondition;
	}

	public int[] getOperators()
	{
		return operators;
	}

	public IQuerySelectValue[] getKeys()
	{
		return keys;
	}

	public Object getValues()
	{
		return values;
	}

	public boolean isAndCondition()
	{
		return andCondition;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		AbstractBaseQuery.visitAll(keys, visitor);
		values = AbstractBaseQuery.acceptVisitor(values, visitor);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (!andCondition) sb.append('!');
		sb.append(BaseAbstractBaseQuery.toString(keys)).append(' ').append(BaseAbstractBaseQuery.toString(operators)).append(' ');
		sb.append(values instanceof IQueryElement ? String.valueOf(values) : BaseAbstractBaseQuery.toString(values));
		return sb.toString();
	}
}
