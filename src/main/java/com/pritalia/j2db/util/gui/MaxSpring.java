package com.pritalia.j2db.util.gui;

/**
 * The larger of two SizeExpressions; a value set on it goes to the one that prefers more, the other keeps at most its preferred size.
 */
class MaxSpring extends CompoundSpring
{
	MaxSpring(SizeExpression comp1, SizeExpression comp2)
	{
		super(comp1, comp2);
	}

	@Override
	protected int add(int lhs, int rhs)
	{
		return Math.max(lhs, rhs);
	}

	@Override
	public void setValue(int value)
	{
		super.setValue(value);
		if (value == UNSET) return;
		SizeExpression larger = comp1.getPreferred() < comp2.getPreferred() ? comp2 : comp1;
		SizeExpression smaller = larger == comp1 ? comp2 : comp1;
		smaller.setValue(Math.min(value, smaller.getPreferred()));
		larger.setValue(value);
	}
}
