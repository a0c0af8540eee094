package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseAbstractBaseQuery;
import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A value in a query that is set later, so one query can be turned into sql for several values.
 */
public final class Placeholder implements IQueryElement
{
	private static final long serialVersionUID = 1L;

	private final Object key;
	private Object value;
	private boolean set = false;

	/**
	 * @param key identifies the placeholder in the query, may be null
	 */
	public Placeholder(Object key)
	{
		this.key = key;
	}

	public Object getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
		set = true;
	}

	/**
	 * @return true once a value was set, null included
	 */
	public boolean isSet()
	{
		return set;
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
		return '<' + (key == null ? "" : key.toString()) + (set ? '=' + BaseAbstractBaseQuery.toString(value) : "") + '>';
	}
}
