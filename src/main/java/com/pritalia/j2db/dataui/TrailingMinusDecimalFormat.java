/*
 * DecimalFormat variant that accepts a pattern ending in '-'. With such a pattern, negative
 * numbers are written as their absolute value followed by a minus sign, and that text parses back
 * to a negative number. Doubles are rounded half up to the maximum fraction digits before
 * formatting, except in percentage patterns, and parsing is set to return BigDecimal values.
 */
package com.pritalia.j2db.dataui;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Decimal format that supports a trailing minus sign in its pattern.
 */
public class TrailingMinusDecimalFormat extends DecimalFormat
{

	/**
	 * Caches one DecimalFormatSymbols per locale. Concurrent first calls may each create one, and
	 * the last put is kept.
	 */
	private static ConcurrentHashMap<Locale, DecimalFormatSymbols> decimalFormatSymbols = new ConcurrentHashMap<Locale, DecimalFormatSymbols>();

	public static DecimalFormatSymbols getDecimalFormatSymbols(Locale locale)
	{
		DecimalFormatSymbols d = decimalFormatSymbols.get(locale);
		if (d == null)
		{
			d = new DecimalFormatSymbols(locale);
			decimalFormatSymbols.put(locale, d);
		}
		return d;
	}


	private boolean trailingMinus = false;
	private static final BigDecimal one = new BigDecimal(1);

	public TrailingMinusDecimalFormat(String pattern, Locale locale)
	{
		super(pattern, getDecimalFormatSymbols(locale));
		// The superclass has already applied the full pattern. It is reapplied here without the
		// trailing '-', and the flag makes format and parse handle the sign instead.
		if (pattern.endsWith("-"))
		{
			applyPattern(pattern.substring(0, pattern.length() - 1));
			trailingMinus = true;
		}
		this.setParseBigDecimal(true);
	}

	/*
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
	{
		if ("%".equals(getPositiveSuffix()) || "%".equals(getPositivePrefix()))
		{
			// percentages are formatted without the extra rounding
			return super.format(number, toAppendTo, pos);
		}
		// Example: with pattern "#,##0.00-" in a locale using ',' grouping, -1234.5 is formatted
		// as 1,234.50 and then '-' is appended, giving 1,234.50-.
		if (trailingMinus && number < 0)
		{
			StringBuffer buffer = super.format(roundDouble(Math.abs(number)), toAppendTo, pos);
			buffer.append('-');
			return buffer;
		}
		return super.format(roundDouble(number), toAppendTo, pos);
	}

	private double roundDouble(double number)
	{
		if (Double.isNaN(number) || Double.isInfinite(number)) return number;
		BigDecimal big;
		try
		{
			// Going through Double.toString rounds the shortest decimal form. So 2.675 with two
			// fraction digits gives 2.68, where the exact binary value just below 2.675 would
			// round to 2.67.
			big = new BigDecimal(Double.toString(number));
		}
		catch (NumberFormatException ne)
		{
			big = new BigDecimal(number);
		}
		// round half up to the maximum number of fraction digits
		return big.divide(one, getMaximumFractionDigits(),
			BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/*
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (trailingMinus && number < 0)
		{
			StringBuffer buffer = super.format(Math.abs(number), toAppendTo, pos);
			buffer.append('-');
			return buffer;
		}
		return super.format(number, toAppendTo, pos);
	}

	/*
	 * @see java.text.DecimalFormat#parse(java.lang.String, java.text.ParsePosition)
	 */
	@Override
	public Number parse(String text, ParsePosition pos)
	{
		// The minus is stripped before parsing, and the result is negated whatever Number type
		// comes back. A null result stays null.
		if (trailingMinus && text.endsWith("-"))//$NON-NLS-1$
		{
			Number n = super.parse(text.substring(0, text.length() - 1), pos);
			if (n instanceof Double)
			{
				n = new Double(-((Double)n).doubleValue());
			}
			if (n instanceof Long)
			{
				n = new Long(-((Long)n).longValue());
			}
			if (n instanceof BigDecimal)
			{
				n = ((BigDecimal)n).negate();
			}
			return n;
		}
		if ("".equals(text))
		{
			return null;
		}
		return super.parse(text, pos);
	}

}
