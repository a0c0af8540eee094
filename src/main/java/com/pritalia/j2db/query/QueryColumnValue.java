package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseAbstractBaseQuery;
import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A value in a select. A fixed value is put in the sql as text, any other value is bound as a parameter.
 */
public final class QueryColumnValue implements IQuerySelectValue
{
	private static final long serialVersionUID = 1L;

	private Object value;
	private final String alias;
	private final boolean fixedvalue;

	public QueryColumnValue(Object value, String alias)
	{
		this(value, alias, false);
	}

	public QueryColumnValue(Object value, String alias, boolean fixedvalue)
	{
		this.value = value;
		this.alias = alias;
		this.fixedvalue = fixedvalue;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isFixedvalue()
	{
		return fixedvalue;
	}

	public String getAlias()
	{
		return alias;
	}

	public QueryColumn getColumn()
	{
		return null;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		if (value instanceof IQueryElement)
		{
			value = AbstractBaseQuery.acceptVisitor(value, visitor);
		}
	}

	@Override
	public String toString()
	{
		return (fixedvalue ? String.valueOf(value) : BaseAbstractBaseQuery.toString(value)) + (alias == null ? "" : ' ' + alias);
	}
}
