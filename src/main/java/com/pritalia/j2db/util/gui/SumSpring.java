/*
 * Spring whose values are the sum of two springs. Setting a value adjusts the first spring and
 * gives the second the remainder, so 100 with the first at 40 sets the second to 60.
 */
package com.pritalia.j2db.util.gui;

class SumSpring extends CompoundSpring
{
	public SumSpring(SizeExpression e1,SizeExpression e2)
	{
		super(e1,e2);
	}

	@Override
	protected int add(int lhs,int rhs)
	{
		return lhs + rhs;
	}

	@Override
	public void setValue(int delta)
	{
		super.setValue(delta);

		if (delta == Integer.MIN_VALUE) return;

		comp1.adjustBy(this.getFraction());

		comp2.setValue(delta - comp1.getValue());
	}
}
