package com.pritalia.j2db.dataprocessing;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Row keys: a row is known by the hash key made of its primary key values.
 */
public class RowManager
{
	private RowManager()
	{
	}

	/**
	 * Creates the key of a row from its pk values; equal values of different number types give the same key.
	 */
	public static String createPKHashKey(Object[] pk)
	{
		if (pk == null) return null;
		StringBuilder sb = new StringBuilder();
		for (Object value : pk)
		{
			String s;
			if (value == null || value instanceof ValueFactory.NullValue)
			{
				s = null;
			}
			else if (value instanceof ValueFactory.DbIdentValue)
			{
				Object pkValue = ((ValueFactory.DbIdentValue)value).getPkValue();
				s = pkValue == null ? Integer.toHexString(System.identityHashCode(value)) : keyString(pkValue);
			}
			else
			{
				s = keyString(value);
			}
			if (s == null)
			{
				sb.append('-');
			}
			else
			{
				sb.append(s.length()).append('.').append(s);
			}
			sb.append(';');
		}
		return sb.toString();
	}

	private static String keyString(Object value)
	{
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal)
		{
			BigDecimal bd = value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(((Number)value).doubleValue());
			if (bd.signum() == 0) return "0"; //$NON-NLS-1$
			bd = bd.stripTrailingZeros();
			return bd.scale() <= 0 ? bd.toBigInteger().toString() : bd.toPlainString();
		}
		if (value instanceof Number) return value.toString();
		if (value instanceof Date) return Long.toString(((Date)value).getTime());
		if (value instanceof byte[])
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : (byte[])value)
			{
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		}
		return value.toString();
	}
}
