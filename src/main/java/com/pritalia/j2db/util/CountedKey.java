package com.pritalia.j2db.util;

/**
 * Comparable hit counter for a key; orders by hit count, then by the key's hash code.
 */
final class CountedKey implements Comparable<CountedKey>
{
	private final Object key;
	private volatile int hits = 0;

	public CountedKey(Object key)
	{
		this.key = key;
	}

	public final void hit()
	{
		hits++;
		if (hits < 0) hits = 1000;
	}

	public final int compareTo(CountedKey o)
	{
		final int x;
		return (x = (this.hits - o.hits)) != 0 ? x : Integer.compare(this.key.hashCode(), o.key.hashCode());
	}

}
