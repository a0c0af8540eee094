/*
 * Keeps a two-way index between string keys and (d1, d2) pairs of strings. register records both
 * directions, and unregister drops a key from every pair it was attached to. A pair whose key set
 * empties during unregister is removed outright. getKeys and getPairs hand back copies, so callers
 * can iterate without holding the lock. All four methods synchronize on keysByPair, which guards
 * both maps together so they stay consistent with each other.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

@TerracottaInstrumentedClass
public class DependencyIndex
{
	/**
	 * Maps a pair to the keys registered for it. Entries emptied by unregister are removed, so a
	 * present entry always has at least one key.
	 */
	@TerracottaRoot
	private final HashMap<Pair<String, String>, Set<String>> keysByPair = new HashMap<Pair<String, String>, Set<String>>();

	/**
	 * The reverse of keysByPair: for each key, the pairs it was registered with.
	 */
	@TerracottaRoot
	private final HashMap<String, Set<Pair<String, String>>> pairsByKey = new HashMap<String, Set<Pair<String, String>>>();

	private static final String[] STRINGS = { decode(""), decode("") };

	public DependencyIndex()
	{
	}

	// xor decoding of the stored texts
	private static String decode(String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 112;
					break;
				case 1 :
					key = 46;
					break;
				case 2 :
					key = 77;
					break;
				case 3 :
					key = 118;
					break;
				default :
					key = 41;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@TerracottaAutolockWrite
	public void register(String key, String d1, String d2)
	{
		// One monitor covers both maps, so no reader sees a key in one map but not in the other.
		synchronized (keysByPair)
		{
			final Pair<String, String> pair = new Pair<String, String>(d1, d2);
			Set<String> keys = keysByPair.get(pair);
			if (keys == null)
			{
				keys = new HashSet<String>();
				keysByPair.put(pair, keys);
			}
			// Keys are held in a set, so registering the same key for the same pair twice changes
			// nothing.
			keys.add(key);
			if (Debug.tracing())
			{
				// The trace text is built only when tracing is on, to avoid the concatenation cost
				// otherwise.
				Debug.trace(STRINGS[1] + key + STRINGS[0] + d1 + '.' + d2);
			}

			Set<Pair<String, String>> pairs = pairsByKey.get(key);
			if (pairs == null)
			{
				pairs = new HashSet<Pair<String, String>>();
				pairsByKey.put(key, pairs);
			}
			pairs.add(pair);
		}
	}

	@TerracottaAutolockWrite
	public void unregister(String key)
	{
		synchronized (keysByPair)
		{
			// Removing the key's entry first yields exactly the pairs whose key sets need
			// cleaning.
			final Set<Pair<String, String>> pairs = pairsByKey.remove(key);
			if (pairs != null)
			{
				final Iterator<Pair<String, String>> eachPair = pairs.iterator();
				while (eachPair.hasNext())
				{
					final Pair<String, String> pair = eachPair.next();
					final Set<String> keys = keysByPair.get(pair);
					if (keys != null)
					{
						keys.remove(key);
						// Dropping an empty set makes getKeys return null for that pair rather
						// than an empty set.
						if (keys.size() == 0)
						{
							keysByPair.remove(pair);
						}
					}
				}
			}
		}
	}

	@TerracottaAutolockRead
	public Set<String> getKeys(String d1, String d2)
	{
		synchronized (keysByPair)
		{
			final Pair<String, String> key = new Pair<String, String>(d1, d2);
			final Set<String> set = keysByPair.get(key);
			// A pair with no registered keys yields null, not an empty set, so callers must check
			// for null.
			if (set == null) return null;
			// Returns a shallow copy, so later register or unregister calls do not change what the
			// caller holds.
			return (Set<String>) ((HashSet<String>) set).clone();
		}
	}

	@TerracottaAutolockRead
	public Set<Pair<String, String>> getPairs(String key)
	{
		synchronized (keysByPair)
		{
			final Set<Pair<String, String>> set = pairsByKey.get(key);
			if (set == null) return null;
			// A TreeSet orders the copy by the pairs' natural ordering, so this relies on Pair
			// being comparable.
			return new TreeSet<Pair<String, String>>(set);
		}
	}

}
