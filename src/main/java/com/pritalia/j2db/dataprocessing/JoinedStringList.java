/*
 * Holds strings with a separator and caches their joined text. The cache is cleared by add and
 * setSingle and rebuilt lazily by build, and equals, hashCode and toString all work on that text.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.ArrayList;
import java.util.List;

public class JoinedStringList
{
	private final List<String> items;
	private final String separator;
	private String joined;

	private JoinedStringList(String separator)
	{
		this.separator = separator;
		this.items = new ArrayList<>();
	}

	private JoinedStringList add(String item)
	{
		this.joined = null;
		this.items.add(item);
		return this;
	}

	private JoinedStringList setSingle(String item)
	{
		this.joined = null;
		this.items.clear();
		this.items.add(item);
		return this;
	}

	private void build()
	{
		if (this.joined != null) return;

		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < this.items.size(); i++)
		{
			buffer.append(this.items.get(i));
			// The separator goes only between items, so "a" and "b" with "," give "a,b", and an
			// empty list gives "".
			if (i < this.items.size() - 1) buffer.append(this.separator);
		}
		this.joined = buffer.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		build();
		// Compares the joined text with obj, so a String with the same text is equal but another
		// JoinedStringList is not.
		return this.joined.equals(obj);
	}

	@Override
	public int hashCode()
	{
		build();
		return this.joined.hashCode();
	}

	@Override
	public String toString()
	{
		build();
		return this.joined;
	}

	public boolean matchesPrefix(String prefix)
	{
		for (String item : items)
		{
			// Only the items are lowercased, so a prefix containing upper-case letters never
			// matches.
			if (item.toLowerCase().startsWith(prefix)) return true;
		}
		return false;
	}
}
