/*
 * Keeps a two-way index between string ids and (String, String) pairs, so one can find the ids for
 * a pair or the pairs for an id. Both maps hold mirror-image entries and are changed together
 * while holding the idsByPair lock. Empty sets are removed rather than kept, and every lookup
 * returns a copy so callers never see later changes.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps a two-way mapping between ids and (String, String) pairs.
 */
public class PairIndex
{
	/**
	 * Interned strings used only in the register trace message.
	 */
	private static final String[] STRINGS = decodeStrings("", 13, new int[] { 77, 53, 47, 78, 65, 91, 28 }, 121, 2);

	private final HashMap<Pair<String, String>, Set<String>> idsByPair = new HashMap<Pair<String, String>, Set<String>>();
	private final HashMap<String, Set<Pair<String, String>>> pairsById = new HashMap<String, Set<Pair<String, String>>>();

	// the string table is stored as xor-encoded segments, each following segment prefixed by its length
	private static String[] decodeStrings(String data, int firstLength, int[] keys, int seed, int count)
	{
		// Each character is XORed with seed ^ keys[pos % 7]; decoding stops once start reaches the
		// end of data.
		String[] result = new String[count];
		int index = 0;
		int start = 0;
		int segmentLength = firstLength;
		while (true)
		{
			char[] chars = data.substring(start, start + segmentLength).toCharArray();
			int pos = 0;
			do
			{
				chars[pos] = (char)(chars[pos] ^ (seed ^ keys[pos % 7]));
				pos++;
			}
			while (pos < chars.length);
			result[index++] = new String(chars).intern();
			start += segmentLength;
			if (start >= data.length()) return result;
			segmentLength = data.charAt(start);
			start++;
		}
	}

	public void register(String id, String statement_sql_key, String statement_name)
	{
		synchronized (idsByPair)
		{
			// Pair is the map key, so lookups with equal strings find the same entry; a duplicate
			// register changes nothing, as both sides are sets.
			Pair<String, String> pair = new Pair<String, String>(statement_sql_key, statement_name);
			Set<String> ids = idsByPair.get(pair);
			if (ids == null)
			{
				ids = new HashSet<String>();
				idsByPair.put(pair, ids);
			}
			ids.add(id);
			if (Debug.tracing()) Debug.trace(STRINGS[1] + id + STRINGS[0] + statement_sql_key + '.' + statement_name);
			Set<Pair<String, String>> pairs = pairsById.get(id);
			if (pairs == null)
			{
				pairs = new HashSet<Pair<String, String>>();
				pairsById.put(id, pairs);
			}
			pairs.add(pair);
		}
	}

	public void unregister(String id)
	{
		synchronized (idsByPair)
		{
			// The id's pair set is used to find exactly which reverse entries to clean, and any
			// pair left with no ids is dropped from idsByPair.
			Set<Pair<String, String>> pairs = pairsById.remove(id);
			if (pairs != null)
			{
				for (Pair<String, String> pair : pairs)
				{
					Set<String> ids = idsByPair.get(pair);
					if (ids != null)
					{
						ids.remove(id);
						if (ids.size() == 0)
						{
							idsByPair.remove(pair);
						}
					}
				}
			}
		}
	}

	public Set<String> getIds(String statement_sql_key, String statement_name)
	{
		synchronized (idsByPair)
		{
			Pair<String, String> pair = new Pair<String, String>(statement_sql_key, statement_name);
			HashSet<String> ids = (HashSet<String>)idsByPair.get(pair);
			// Returns null, not an empty set, when no id is registered for the pair.
			Set<String> set = (ids == null ? null : (Set<String>)ids.clone());
			return set;
		}
	}

	public Set<Pair<String, String>> getPairs(String id)
	{
		synchronized (idsByPair)
		{
			// A null id means all pairs: the union over every id, returned as a new set that is
			// never null.
			if (id == null)
			{
				Set<Pair<String, String>> set = new HashSet<Pair<String, String>>();
				for (Set<Pair<String, String>> pairsSet : pairsById.values())
				{
					set.addAll(pairsSet);
				}
				return set;
			}
			Set<Pair<String, String>> pairs = pairsById.get(id);
			if (pairs == null) return null;
			// A TreeSet copy, so the pairs come back in Pair's natural order; an unknown id
			// returns null.
			return new TreeSet<Pair<String, String>>(pairs);
		}
	}

}
