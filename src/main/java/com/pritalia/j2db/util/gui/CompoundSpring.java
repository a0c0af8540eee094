/*
 * Combines two size expressions through add(), applied separately to their minimums, preferreds
 * and maximums. With an add() that sums, parts with minimums 2 and 3 give a minimum of 5.
 */
package com.pritalia.j2db.util.gui;

/**
 * A SizeExpression made of two others, its sizes combined by add().
 */
abstract class CompoundSpring extends SpringBase
{
	protected final SizeExpression comp1;
	protected final SizeExpression comp2;

	protected CompoundSpring(SizeExpression comp1, SizeExpression comp2)
	{
		this.comp1 = comp1;
		this.comp2 = comp2;
	}

	protected abstract int add(int lhs, int rhs);

	@Override
	public int getMinimum()
	{
		return add(comp1.getMinimum(), comp2.getMinimum());
	}

	@Override
	public int getPreferred()
	{
		return add(comp1.getPreferred(), comp2.getPreferred());
	}

	@Override
	public int getMaximum()
	{
		return add(comp1.getMaximum(), comp2.getMaximum());
	}

	@Override
	public void setValue(int value)
	{
		super.setValue(value);
		// Only a reset to UNSET is passed down, so both parts are unset along with this one; other
		// values stay on this spring alone.
		if (value == UNSET)
		{
			comp1.setValue(UNSET);
			comp2.setValue(UNSET);
		}
	}

	@Override
	boolean accepts(SpringVisitor v)
	{
		return comp1.accepts(v) || comp2.accepts(v);
	}
}
