/*
 * Hibernate dialect that reports limit support without offset support and builds a limited query
 * by appending one of two decoded suffixes to the given SQL.
 */
package com.pritalia.j2db.dialect;

import org.hibernate.dialect.Dialect;

public class CassandraDialect extends Dialect
{

	@Override
	public boolean supportsLimit()
	{
		return true;
	}

	public boolean forceLimitUsage()
	{
		return false;
	}

	@Override
	public boolean supportsLimitOffset()
	{
		return false;
	}

	/**
	 * Uses the second suffix when hasOffset is true, else the first; the extra 20 characters only
	 * presize the buffer, and a longer suffix just makes it grow.
	 */
	public String getLimitString(java.lang.String querySelect, boolean hasOffset)
	{
		return new StringBuffer(querySelect.length() + 20).append(querySelect).append(hasOffset ? limitStrings[1] : limitStrings[0]).toString();
	}

	private static final String[] limitStrings;
	static
	{
		// the limit clauses are stored encoded and decoded when the class is loaded
		limitStrings = new String[] {
			decode(""), decode("")
		};
	}

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 10;
					break;
				case 1 :
					key = 126;
					break;
				case 2 :
					key = 96;
					break;
				case 3 :
					key = 29;
					break;
				default :
					key = 71;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
