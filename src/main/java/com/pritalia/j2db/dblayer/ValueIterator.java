/*
 * Wraps an iterator of raw values and yields each one converted to a string by the owning
 * QueryConverter, with a fixed marker string placed between them. The mustDereference flag and the
 * names list are passed unchanged to every conversion. The marker is built once at class load from
 * a character array transformed position by position.
 */
package com.pritalia.j2db.dblayer;

import java.util.Iterator;
import java.util.List;

class ValueIterator implements Iterator<String>
{

	ValueIterator(final QueryConverter owner, final Iterator source, final boolean mustDereference, final List names)
	{
		this.owner = owner;
		this.source = source;
		this.flag = mustDereference;
		this.names = names;
		this.emitted = false;
	}

	public boolean hasNext()
	{
		// Only the source is consulted, so no marker follows the last value: three values give v1,
		// marker, v2, marker, v3.
		return source.hasNext();
	}

	public void remove()
	{
		// no-op
	}

	/**
	 * Alternates between a converted value and the separator marker.
	 */
	public String next()
	{
		// emitted is true right after a value, so the next call returns the marker and the one
		// after that converts the next source element.
		if (emitted)
		{
			emitted = false;
			return marker;
		}
		else
		{
			emitted = true;
			// source.next() throws NoSuchElementException when the source is exhausted, as for any
			// Iterator.
			return owner.domAbsNamer(source.next(), flag, null, null, names, null, null);
		}
	}

	private final static String marker;
	static
	{
		// Each character is XORed with a key picked by its position mod 5, in a loop rather than
		// by recursion.
		final char[] chars = "".toCharArray();
		for (int u = 0; u < chars.length; u++)
		{
			switch (u % 5)
			{
				case 0 :
					chars[u] = (char)(chars[u] ^ 116);
					break;
				case 1 :
					chars[u] = (char)(chars[u] ^ 117);
					break;
				case 2 :
					chars[u] = (char)(chars[u] ^ 38);
					break;
				case 3 :
					chars[u] = (char)(chars[u] ^ 15);
					break;
				default :
					chars[u] = (char)(chars[u] ^ 23);
					break;
			}
		}
		marker = (new String(chars)).intern();
	}

	/**
	 * Tracks whether the last string returned was a converted value; it starts false so the first
	 * call yields a value.
	 */
	boolean emitted;

	final QueryConverter owner;

	final Iterator source;

	final boolean flag;

	final List names;
}
