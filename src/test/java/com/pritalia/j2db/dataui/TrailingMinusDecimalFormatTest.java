package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.junit.Test;

/**
 * A value that is no number or infinite formats as its symbol, the trailing minus after a negative one.
 */
public class TrailingMinusDecimalFormatTest
{
	@Test
	public void formatsNaNAndInfinity()
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		TrailingMinusDecimalFormat format = new TrailingMinusDecimalFormat("#,##0.00-", Locale.US);
		assertEquals(symbols.getNaN(), format.format(Double.NaN));
		assertEquals(symbols.getInfinity() + "-", format.format(Double.NEGATIVE_INFINITY));
	}
}
