/*
 * Spring that mirrors another around zero. Bounds swap and negate, so inner bounds 10 to 50 read
 * as -50 to -10, and values are negated in both directions.
 */
package com.pritalia.j2db.util.gui;

class NegatedSpring extends SizeExpression
{

	private SizeExpression inner;

	public NegatedSpring(SizeExpression inner)
	{
		this.inner = inner;
	}

	@Override
	public int getMinimum()
	{
		return -inner.getMaximum();
	}

	@Override
	public int getPreferred()
	{
		return -inner.getPreferred();
	}

	@Override
	public int getMaximum()
	{
		return -inner.getMinimum();
	}

	@Override
	public int getValue()
	{
		return -inner.getValue();
	}

	@Override
	public void setValue(int value)
	{
		// Integer.MIN_VALUE negates to itself, so that value reaches the inner spring unchanged.
		inner.setValue(-value);
	}

	@Override
	boolean accepts(SpringVisitor visitor)
	{
		return inner.accepts(visitor);
	}
}
