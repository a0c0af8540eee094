/*
 * Rounds doubles half up at the maximum fraction digits before formatting, and handles a pattern
 * ending in '-': negatives are written as the absolute value followed by a minus sign, and such
 * text is read back as negative. Parsing returns BigDecimal values.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.component.ComponentFactory;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * A decimal format that rounds half up on format() and supports a trailing minus sign in the pattern.
 */
public class RoundHalfUpDecimalFormat extends DecimalFormat
{
	private boolean trailingMinus = false;

	public RoundHalfUpDecimalFormat(String pattern)
	{
		super(pattern);
		// For example, "#,##0.00-" is applied as "#,##0.00" and trailingMinus is set.
		if (pattern.endsWith("-"))
		{
			applyPattern(pattern.substring(0, pattern.length() - 1));
			trailingMinus = true;
		}
		setParseBigDecimal(true);
	}

	@Override
	public StringBuffer format(double number, StringBuffer result, java.text.FieldPosition fieldPosition)
	{
		// Percent patterns skip rounding and the trailing minus; rounding before the
		// multiplication by 100 would lose digits, for example 0.125 at zero digits would become
		// 0%.
		if ("%".equals(getPositiveSuffix()) || "%".equals(getPositivePrefix()))
		{
			// don't touch anything
			return super.format(number, result, fieldPosition);
		}
		if (trailingMinus && number < 0)
		{
			StringBuffer tmp = super.format(roundHalfUp(Math.abs(number)), result, fieldPosition);
			tmp.append('-');
			return tmp;
		}
		else
		{
			return super.format(roundHalfUp(number), result, fieldPosition);
		}

	}

	private static final BigDecimal one = new BigDecimal(1);

	/**
	 * Goes through Double.toString, so 2.675 rounds to 2.68 at two digits; new BigDecimal(2.675)
	 * holds the binary value just below it and would round down. Dividing by one only applies the
	 * scale and the rounding mode.
	 */
	private double roundHalfUp(double d)
	{
		if (Double.isNaN(d) || Double.isInfinite(d)) return d;
		BigDecimal big;
		try
		{
			big = new BigDecimal(Double.toString(d));
		}
		catch (NumberFormatException e)
		{
			big = new BigDecimal(d);
		}

		big = big.divide(one, this.getMaximumFractionDigits(), BigDecimal.ROUND_HALF_UP);
		return big.doubleValue();
	}

	@Override
	public StringBuffer format(long ll, StringBuffer result, java.text.FieldPosition fieldPosition)
	{
		if (trailingMinus && ll < 0)
		{
			StringBuffer tmp = super.format(Math.abs(ll), result, fieldPosition);
			tmp.append('-');
			return tmp;
		}
		else
		{
			return super.format(ll, result, fieldPosition);
		}
	}

	@Override
	public Number parse(String text, ParsePosition pos)
	{
		// Text such as "12.50-" is parsed without its minus sign and the result is negated.
		if (trailingMinus && text.endsWith("-"))
		{
			Number ret = super.parse(text.substring(0, text.length() - 1), pos);
			if (ret instanceof Double)
			{
				ret = new Double(-((Double)ret).doubleValue());
				if (!ComponentFactory.alternateFlow) return ret;
			}
			if (ret instanceof Long)
			{
				ret = new Long(-((Long)ret).longValue());
			}
			if (ret instanceof BigDecimal)
			{
				ret = ((BigDecimal)ret).negate();
			}
			return ret;
		}
		else if ("".equals(text))
		{
			// empty text parses to null instead of a number
			return null;
		}
		else
		{
			return super.parse(text, pos);
		}
	}
}
