/*
 * Keeps a two-way index between string keys and pairs of table names, held as two mirrored maps:
 * one from a pair to its keys and one from a key to its pairs. addEntry files a key under a pair
 * in both maps. removeEntry takes a key out of both maps and drops any pair left with no keys.
 * lookup and getPairs return copies made under the lock, so callers never hold the live sets.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.server.importer.AccessStats;
import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Two-way index between keys and pairs of names.
 */
@TerracottaInstrumentedClass
public class PairIndex
{
	public PairIndex()
	{
	}

	@TerracottaAutolockWrite
	public void addEntry(String pk, String tableA, String tableB)
	{
		// The one lock on pairToKeys also guards keyToPairs, so both directions change together
		// and a reader never sees one map updated without the other.
		synchronized (pairToKeys)
		{
			Pair<String, String> pair = new Pair<String, String>(tableA, tableB);
			Set<String> keys = pairToKeys.get(pair);
			if (keys == null)
			{
				// A missing entry always gets a new HashSet; lookup relies on this type when it
				// casts and clones. Adding the same key and pair twice leaves both sets unchanged.
				keys = new HashSet<String>();
				pairToKeys.put(pair, keys);
			}
			keys.add(pk);
			if (Debug.tracing())
			{
				Debug.trace(encodedStrings[1] + pk + encodedStrings[0] + tableA + '.' + tableB);
			}

			Set<Pair<String, String>> pairs = keyToPairs.get(pk);
			if (pairs == null)
			{
				pairs = new HashSet<Pair<String, String>>();
				keyToPairs.put(pk, pairs);
			}
			pairs.add(pair);
		}
		if (ServerInfo.accessCount != 0) AccessStats.count++;
	}

	@TerracottaAutolockWrite
	public void removeEntry(String pk)
	{
		synchronized (pairToKeys)
		{
			// Removing the key first yields every pair it was filed under; an unknown key leaves
			// both maps untouched.
			Set<Pair<String, String>> pairs = keyToPairs.remove(pk);
			if (pairs != null)
			{
				for (Pair<String, String> pair : pairs)
				{
					Set<String> keys = pairToKeys.get(pair);
					if (keys != null)
					{
						keys.remove(pk);
						// Pairs left with no keys are dropped, so pairToKeys never holds an empty
						// set and lookup gives null for them.
						if (keys.size() == 0)
						{
							pairToKeys.remove(pair);
						}
					}
				}
			}
		}
	}

	@TerracottaAutolockRead
	public Set<String> lookup(final String tableA, final String tableB)
	{
		final Set<String> retval;
		synchronized (pairToKeys)
		{
			Pair<String, String> pair = new Pair<String, String>(tableA, tableB);
			@SuppressWarnings("unchecked")
			final HashSet<String> keys = (HashSet<String>)pairToKeys.get(pair);
			// The clone lets the caller use the set outside the lock without changing the index;
			// no match gives null, not an empty set.
			retval = (keys != null ? (Set<String>)keys.clone() : null);
		}
		if (AccessStats.count != 0) ServerInfo.accessCount++;
		return retval;
	}

	@TerracottaAutolockRead
	public Set<Pair<String, String>> getPairs(String pk)
	{
		synchronized (pairToKeys)
		{
			Set<Pair<String, String>> pairs = keyToPairs.get(pk);
			if (pairs == null)
			{
				return null;
			}
			// Copying into a TreeSet gives a sorted set that is separate from the index, and needs
			// the stored pairs to be comparable with each other.
			return new TreeSet<Pair<String, String>>(pairs);
		}
	}

	@TerracottaRoot
	private final HashMap<Pair<String, String>, Set<String>> pairToKeys = new HashMap<Pair<String, String>, Set<String>>();
	@TerracottaRoot
	private final HashMap<String, Set<Pair<String, String>>> keyToPairs = new HashMap<String, Set<Pair<String, String>>>();

	private static final String[] encodedStrings = new String[]{"",""};
}
