package com.pritalia.j2db.util.gui;

/**
 * A SizeExpression that keeps the value it is set to; unset, its value is its preferred size.
 */
public abstract class SpringBase extends SizeExpression
{
	private int value = UNSET;

	@Override
	public int getValue()
	{
		return value != UNSET ? value : getPreferred();
	}

	@Override
	public void setValue(int value)
	{
		this.value = value;
	}
}
