/*
 * Lazily turns a sequence of select objects into SQL strings through SqlGenerator.createSql, and
 * puts the placeholder string between consecutive results. The same alias map, flags, value list
 * and column map go to every createSql call. So values gathered for each select build up in one
 * shared TypedValueList.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.persistence.QuerySet;

import java.util.Iterator;
import java.util.Map;

class SelectIterator implements Iterator<String>
{
	final SqlGenerator owner;
	private final Iterator source;
	private final QuerySet querySet;
	private final Map aliases;
	private final QueryFlags flags;
	private final TypedValueList values;
	private final Map columnMap;
	/**
	 * True after a SQL string has been returned, so the next call yields the placeholder instead
	 * of taking a select.
	 */
	boolean placeholderNext;


	SelectIterator(SqlGenerator generator, Iterator selects, QuerySet set, Map aliasMap, QueryFlags queryFlags, TypedValueList valueList, Map columns)
	{
		source = selects;
		querySet = set;
		aliases = aliasMap;
		owner = generator;
		flags = queryFlags;
		values = valueList;
		columnMap = columns;
		placeholderNext = false;
	}

	@Override
	public boolean hasNext()
	{
		// Only the source is checked, so no placeholder follows the last select. With two selects
		// the output is SQL1, placeholder, SQL2, then hasNext is false.
		return source.hasNext();
	}

	@Override
	public String next()
	{
		if (placeholderNext)
		{
			placeholderNext = false;
			return placeholder;
		}
		placeholderNext = true;
		// Every select is rendered with option3 forced on, whatever the caller's flags say.
		return SqlGenerator.createSql(owner, querySet, SqlContext.DEFAULT, source.next(), true, aliases, flags.withOption3(true), null, null, values, null, null,
			null, null, false, columnMap);
	}

	/**
	 * Removal is ignored without error.
	 */
	@Override
	public void remove()
	{
	}

	private static final String placeholder;

	static
	{
		char[] chars = "".toCharArray();
		int index = 0;
		// xor-decode the literal with a fixed key and a mask repeating every seven characters
		do
		{
			int mask;
			switch (index % 7)
			{
				case 0 :
					mask = 53;
					break;
				case 1 :
					mask = 112;
					break;
				case 2 :
					mask = 59;
					break;
				case 3 :
					mask = 55;
					break;
				case 4 :
					mask = 95;
					break;
				case 5 :
					mask = 9;
					break;
				default :
					mask = 17;
					break;
			}
			chars[index] = (char)(chars[index] ^ (70 ^ mask));
			index++;
		}
		while (index < chars.length);
		placeholder = new String(chars).intern();
	}
}
