package com.pritalia.base.query;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * Base of the query objects, with the rendering of values for their descriptions.
 */
public abstract class BaseAbstractBaseQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Render a value for a description or a log line: arrays element by element, byte arrays in hex.
	 */
	public static String toString(Object o)
	{
		if (o == null) return "null";
		if (o instanceof byte[])
		{
			byte[] bytes = (byte[])o;
			StringBuilder sb = new StringBuilder(2 + 2 * bytes.length).append("0x");
			for (byte b : bytes)
			{
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		}
		if (o.getClass().isArray())
		{
			StringBuilder sb = new StringBuilder().append('[');
			int length = Array.getLength(o);
			for (int i = 0; i < length; i++)
			{
				if (i > 0) sb.append(',');
				sb.append(toString(Array.get(o, i)));
			}
			return sb.append(']').toString();
		}
		if (o instanceof String || o instanceof Character) return "'" + o + '\'';
		return o.toString();
	}
}
