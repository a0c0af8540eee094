/*
 * Maps primitive int keys to values in an array of chained buckets, 16 at first and grown once
 * threshold entries are held. get, containsKey, put and remove each walk only the bucket picked
 * from the key, while containsValue scans every chain. modCount rises on each added, removed or
 * cleared entry.
 */
package com.pritalia.j2db.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Hash table from int keys to values, without boxing the keys; entries chained per bucket.
 */
public class IntHashMap<V>
{
	transient IntKeyEntry<V>[] table;
	transient int count;
	transient int modCount;
	private int threshold;

	public IntHashMap()
	{
		table = new IntKeyEntry[16];
		threshold = 12;
	}

	private static int indexFor(int hash, int length)
	{
		// Clearing the sign bit keeps the index within 0..length-1 for negative keys: -1 &
		// 0x7FFFFFFF is 2147483647, which modulo 16 gives 15.
		return (hash & 0x7FFFFFFF) % length;
	}

	public int size()
	{
		return count;
	}

	public boolean isEmpty()
	{
		return count == 0;
	}

	public V get(int key)
	{
		for (IntKeyEntry<V> e = table[indexFor(key, table.length)]; e != null; e = e.next)
		{
			if (e.key == key) return e.value;
		}
		return null;
	}

	public boolean containsKey(int key)
	{
		for (IntKeyEntry<V> e = table[indexFor(key, table.length)]; e != null; e = e.next)
		{
			if (e.key == key) return true;
		}
		return false;
	}

	public boolean containsValue(Object value)
	{
		for (IntKeyEntry<V> bucket : table)
		{
			for (IntKeyEntry<V> e = bucket; e != null; e = e.next)
			{
				if (value == null ? e.value == null : value.equals(e.value)) return true;
			}
		}
		return false;
	}

	public V put(int key, V value)
	{
		int index = indexFor(key, table.length);
		for (IntKeyEntry<V> e = table[index]; e != null; e = e.next)
		{
			// An existing key keeps its entry, so neither count nor modCount changes.
			if (e.key == key) return e.setValue(value);
		}
		modCount++;
		// Growth is checked before the new entry goes in: twelve keys fit in 16 buckets, and the
		// 13th new key first rehashes to 33 buckets with threshold 24.
		if (count >= threshold)
		{
			rehash();
			index = indexFor(key, table.length);
		}
		table[index] = new IntKeyEntry<V>(key, key, value, table[index]);
		count++;
		return null;
	}

	private void rehash()
	{
		IntKeyEntry<V>[] old = table;
		// The size is odd (2n+1) and is indexed by modulo. Each entry is relinked to the head of
		// its new bucket by its stored hash, so chain order may reverse.
		IntKeyEntry<V>[] grown = new IntKeyEntry[old.length * 2 + 1];
		for (IntKeyEntry<V> bucket : old)
		{
			for (IntKeyEntry<V> e = bucket; e != null;)
			{
				IntKeyEntry<V> next = e.next;
				int index = indexFor(e.hash, grown.length);
				e.next = grown[index];
				grown[index] = e;
				e = next;
			}
		}
		table = grown;
		threshold = (int)(grown.length * 0.75f);
	}

	public V remove(int key)
	{
		IntKeyEntry<V> e = removeEntryForKey(key);
		return e == null ? null : e.value;
	}

	IntKeyEntry<V> removeEntryForKey(int key)
	{
		int index = indexFor(key, table.length);
		IntKeyEntry<V> prev = null;
		for (IntKeyEntry<V> e = table[index]; e != null; prev = e, e = e.next)
		{
			if (e.key == key)
			{
				// A null prev means the match heads its bucket, so the bucket slot itself is
				// relinked.
				if (prev == null) table[index] = e.next;
				else prev.next = e.next;
				count--;
				modCount++;
				return e;
			}
		}
		return null;
	}

	public void clear()
	{
		modCount++;
		for (int i = 0; i < table.length; i++)
			table[i] = null;
		count = 0;
	}

	/**
	 * The values, backed by this map.
	 */
	public Collection values()
	{
		return new MapCollection(this);
	}

	Iterator newValueIterator()
	{
		return new ElementIterator(this);
	}

	public Iterator<Integer> keyIterator()
	{
		return new KeyIterator(this, null);
	}

	public Iterator entryIterator()
	{
		return new EntryIterator(this, null);
	}
}
