package com.pritalia.j2db.dataprocessing;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of text parts that is joined with a separator; equality, hash and string form use the joined text.
 */
public class DelimitedText
{
	private final String separator;
	private final List<String> parts;
	private String joined;

	/**
	 * @param separator text placed between the parts when joining
	 */
	private DelimitedText(String separator)
	{
		this.separator = separator;
		parts = new ArrayList<String>();
	}

	private DelimitedText addPart(String part)
	{
		joined = null;
		parts.add(part);
		return this;
	}

	private DelimitedText setOnlyPart(String part)
	{
		joined = null;
		parts.clear();
		parts.add(part);
		return this;
	}

	private void ensureJoined()
	{
		if (joined == null)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < parts.size(); i++)
			{
				sb.append(parts.get(i));
				if (i < parts.size() - 1)
				{
					sb.append(separator);
				}
			}
			joined = sb.toString();
		}
	}

	@Override
	public boolean equals(Object o)
	{
		ensureJoined();
		return joined.equals(o instanceof DelimitedText ? o.toString() : o);
	}

	@Override
	public int hashCode()
	{
		ensureJoined();
		return joined.hashCode();
	}

	@Override
	public String toString()
	{
		ensureJoined();
		return joined;
	}

	public boolean startsWithPrefix(String prefix)
	{
		for (int i = 0; i < parts.size(); i++)
		{
			if (parts.get(i).toLowerCase().startsWith(prefix))
			{
				return true;
			}
		}
		ensureJoined();
		return joined.toLowerCase().startsWith(prefix);

	}
}
