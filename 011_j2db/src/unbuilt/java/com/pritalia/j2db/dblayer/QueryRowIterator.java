/*
 * Lazily turns each element of a source iterator into an SQL query string through the owning
 * SqlQueryTranslator. The same query set, column map, flag, row filter and extra map are reused
 * for every element. Calls to next alternate: one call builds a query from the next source element
 * and sets nextPending, and the following call returns the marker string without consuming the
 * source.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.persistence.QuerySet;

import java.util.Iterator;
import java.util.Map;

class QueryRowIterator implements Iterator<String>
{
	private final Iterator sourceIterator;
	final SqlQueryTranslator owner;
	private final QuerySet querySet;
	private final Map columnMap;
	private final boolean flag;
	private final RowFilter rowFilter;
	private final Map extraMap;
	/**
	 * True after a query has been returned and before its marker has been handed out.
	 */
	boolean nextPending;

	QueryRowIterator(final SqlQueryTranslator owner, final Iterator sourceIterator, final QuerySet querySet, final Map columnMap, final boolean flag, final RowFilter rowFilter, final Map extraMap)
	{
		this.owner = owner;
		this.sourceIterator = sourceIterator;
		this.querySet = querySet;
		this.columnMap = columnMap;
		this.flag = flag;
		this.rowFilter = rowFilter;
		this.extraMap = extraMap;
		nextPending = false;
	}

	@Override
	public boolean hasNext()
	{
		// The answer depends only on the source iterator and does not look at nextPending.
		return sourceIterator.hasNext();
	}

	@Override
	public String next()
	{
		String nextElement;
		// For source elements a and b, successive calls return the query for a, the marker, the
		// query for b, and then the marker again.
		if (nextPending)
		{
			nextElement = marker;
			nextPending = false;
		}
		else
		{
			nextPending = true;
			nextElement = owner.getSQLQuery(querySet, sourceIterator.next(), columnMap, flag, true, null, null, rowFilter, null, false, extraMap);
		}
		return nextElement;
	}

	@Override
	public void remove()
	{
		;
	}

	private static final String	marker = decode("");

	/**
	 * Decodes an obfuscated string literal.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key is picked by the char index modulo 5, and each char is XORed with it; index
			// 5 wraps back to the case 0 key.
			switch (i % 5)
			{
				case 0 :
					key = 123;
					break;
				case 1 :
					key = 64;
					break;
				case 2 :
					key = 7;
					break;
				case 3 :
					key = 122;
					break;
				default :
					key = 103;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
