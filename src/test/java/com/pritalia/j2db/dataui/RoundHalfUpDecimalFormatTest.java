package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A value that is no number or infinite formats as its symbol.
 */
public class RoundHalfUpDecimalFormatTest
{
	@Test
	public void formatsNaNAndInfinity()
	{
		RoundHalfUpDecimalFormat format = new RoundHalfUpDecimalFormat("0.00");
		assertEquals(format.getDecimalFormatSymbols().getNaN(), format.format(Double.NaN));
		assertEquals(format.getDecimalFormatSymbols().getInfinity(), format.format(Double.POSITIVE_INFINITY));
	}
}
