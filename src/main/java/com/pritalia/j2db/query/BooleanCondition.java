/*
 * Holds a fixed truth value. Only the two shared constants exist, because the constructor is
 * private and deserialization maps back to them.
 */
package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A condition that always holds or never does.
 */
public final class BooleanCondition implements ISQLCondition
{
	private static final long serialVersionUID = 1L;

	public static final BooleanCondition TRUE_CONDITION = new BooleanCondition(true);
	public static final BooleanCondition FALSE_CONDITION = new BooleanCondition(false);

	private final boolean value;

	private BooleanCondition(boolean value)
	{
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		// nothing below a constant
	}

	/**
	 * A deserialized copy is swapped for the matching constant, so comparing it with
	 * TRUE_CONDITION by identity still works.
	 */
	private Object readResolve()
	{
		return value ? TRUE_CONDITION : FALSE_CONDITION;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
