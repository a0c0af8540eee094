/*
 * Spring whose bounds, preferred value and value are the inner spring's values multiplied by scale
 * and rounded; setValue divides by scale on the way back.
 */
package com.pritalia.j2db.util.gui;

class ScaledSpring extends SizeExpression
{

	private SizeExpression inner;

	private float scale;

	ScaledSpring(SizeExpression inner, float scale)
	{
		this.inner = inner;
		this.scale = scale;
	}

	@Override
	public int getMinimum()
	{
		// A negative scale reverses the order, so the minimum comes from the inner maximum. Inner
		// 10 to 50 with scale -2 gives -100 to -20.
		int basis = scale < 0 ? inner.getMaximum() : inner.getMinimum();

		return Math.round(basis * scale);
	}

	@Override
	public int getPreferred()
	{
		int basis = inner.getPreferred();

		return Math.round(basis * scale);
	}

	@Override
	public int getMaximum()
	{
		int basis = scale < 0 ? inner.getMinimum() : inner.getMaximum();

		return Math.round(basis * scale);
	}

	@Override
	public int getValue()
	{
		return Math.round(inner.getValue() * scale);
	}

	@Override
	public void setValue(int value)
	{
		if (value == Integer.MIN_VALUE)
		{
			inner.setValue(Integer.MIN_VALUE); // Prevent rounding

			return;
		}

		// The value is rounded after dividing; for example, value 7 with scale 2 sets the inner
		// value to 4.
		inner.setValue(Math.round(value / scale));
	}

	@Override
	boolean accepts(SpringVisitor visitor)
	{
		return inner.accepts(visitor);
	}
}
