/*
 * Size expression whose minimum, preferred and maximum are returned exactly as given at
 * construction, never following any component.
 */
package com.pritalia.j2db.util.gui;

/**
 * A SizeExpression with fixed minimum, preferred and maximum sizes.
 */
class ConstantSpring extends SpringBase
{
	private final int min;
	private final int pref;
	private final int max;

	ConstantSpring(int min, int pref, int max)
	{
		this.min = min;
		this.pref = pref;
		this.max = max;
	}

	@Override
	public int getMinimum()
	{
		return min;
	}

	@Override
	public int getPreferred()
	{
		return pref;
	}

	@Override
	public int getMaximum()
	{
		return max;
	}
}
