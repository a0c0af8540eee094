/*
 * An abstract size with a minimum, preferred, maximum and current value, plus static factories for
 * constant, negated, summed, maximum, scaled and component-derived sizes. difference is built as a
 * sum with a negation. getFraction and adjustBy map the current value to and from a signed
 * fraction of the range on its side of the preferred value.
 */
package com.pritalia.j2db.util.gui;

import java.awt.Component;

public abstract class SizeExpression
{
	public final static int UNSET = Integer.MIN_VALUE;

	protected SizeExpression()
	{
	}

	/**
	 * The minimum size.
	 */
	public abstract int getMinimum();

	public abstract int getPreferred();

	public abstract int getMaximum();

	/**
	 * The current value.
	 */
	public abstract int getValue();

	public abstract void setValue(int n);

	private double rangeFor(boolean below)
	{
		return (below ? getPreferred() - getMinimum() : getMaximum() - getPreferred());
	}

	// Calculate this springs position a fractional distance between
	// its preferred and minimum/maximum.
	double getFraction()
	{
		int n = getValue();
		int p = getPreferred();
		double range = rangeFor(n < p);
		// With min 10, pref 20 and max 60, a value of 40 gives (40-20)/(60-20)=0.5, and a value of
		// 15 gives (15-20)/(20-10)=-0.5.
		return (n - p) / range;
	}

	void adjustBy(double f)
	{
		double range = rangeFor(f < 0.0);
		// A negative f uses the range below preferred and any other f uses the range above it; the
		// cast truncates, so 0.5 over 40 sets preferred+20.
		setValue(getPreferred() + (int)(f * range));
	}

	/**
	 * Whether this expression accepts the visitor; false by default.
	 */
	boolean accepts(SpringVisitor v)
	{
		return false;
	}

	public static SizeExpression constant(int n)
	{
		return constant(n, n, n);
	}

	public static SizeExpression constant(int min, int pref, int max)
	{
		return new ConstantSpring(min, pref, max);
	}

	public static SizeExpression minus(SizeExpression s)
	{
		return new NegatedSpring(s);
	}

	public static SizeExpression sum(SizeExpression a, SizeExpression b)
	{
		return new SumSpring(a, b);
	}

	public static SizeExpression max(SizeExpression a, SizeExpression b)
	{
		return new MaxSpring(a, b);
	}

	static SizeExpression difference(SizeExpression a, SizeExpression b)
	{
		return sum(a, minus(b));
	}

	public static SizeExpression scale(SizeExpression s, float f)
	{
		checkArg(s);
		return new ScaledSpring(s, f);
	}

	public static SizeExpression width(Component c)
	{
		checkArg(c);
		return new ComponentSizeSpring(c);
	}

	public static SizeExpression height(Component c)
	{
		checkArg(c);
		return new ComponentHeightSpring(c);
	}

	private static void checkArg(Object o)
	{
		if (o == null)
			throw new NullPointerException(nullArgMessage);
	}


	private static final String nullArgMessage;
	static
	{
		final String s = "";
		nullArgMessage = new String(s.toCharArray()).intern();
	}

	public static boolean singlePass;

}
