/*
 * Keeps a two-way, many-to-many index between string ids and (first, second) string pairs:
 * idsByPair answers which ids registered a pair, and pairsById answers which pairs an id
 * registered. Every method locks on idsByPair, which therefore guards both maps, so the two maps
 * always change together. Readers get copies, a cloned HashSet or a sorted TreeSet, never the live
 * sets, and null when nothing is registered.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

@TerracottaInstrumentedClass
public class RegistrationMap
{
	/**
	 * Maps each pair to its ids; every value is a HashSet created in register, which the cast in
	 * getRegistered relies on.
	 */
	@TerracottaRoot
	private final HashMap<Pair<String, String>, Set<String>> idsByPair = new HashMap<Pair<String, String>, Set<String>>();
	@TerracottaRoot
	private final HashMap<String, Set<Pair<String, String>>> pairsById = new HashMap<String, Set<Pair<String, String>>>();

	/**
	 * Adds the id to the pair's set and the pair to the id's set, creating either set on first
	 * use; registering the same id and pair twice changes nothing because sets ignore duplicates.
	 */
	@TerracottaAutolockWrite
	public void register(String id, String first, String second)
	{
		synchronized (idsByPair)
		{
			Pair<String, String> pair = new Pair<String, String>(first, second);
			Set<String> ids = idsByPair.get(pair);
			if (ids == null)
			{
				ids = new HashSet<String>();
				idsByPair.put(pair, ids);
			}
			ids.add(id);
			Set<Pair<String, String>> pairs = pairsById.get(id);
			if (pairs == null)
			{
				pairs = new HashSet<Pair<String, String>>();
				pairsById.put(id, pairs);
			}
			pairs.add(pair);
		}
	}

	/**
	 * Drops the id from every pair it registered and removes a pair's entry once its id set is
	 * empty, so idsByPair never holds an empty set. Example: ids a and b on pair (x, y);
	 * unregister a leaves {b}, unregister b removes (x, y), and getRegistered(x, y) then returns
	 * null. An unknown id does nothing.
	 */
	@TerracottaAutolockWrite
	public void unregister(String id)
	{
		synchronized (idsByPair)
		{
			Set<Pair<String, String>> pairs = pairsById.remove(id);
			if (pairs != null)
			{
				Iterator<Pair<String, String>> iterator = pairs.iterator();
				while (iterator.hasNext())
				{
					Pair<String, String> pair = iterator.next();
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

	@TerracottaAutolockRead
	public Set<String> getRegistered(String first, String second)
	{
		Set<String> result;
		synchronized (idsByPair)
		{
			Pair<String, String> pair = new Pair<String, String>(first, second);
			HashSet<String> ids = (HashSet<String>)idsByPair.get(pair);
			// The clone is a shallow copy, so later registrations do not change the returned set.
			result = ids != null ? (Set<String>)ids.clone() : null;
		}
		return result;
	}

	@TerracottaAutolockRead
	public Set<Pair<String, String>> getPairs(String id)
	{
		synchronized (idsByPair)
		{
			Set<Pair<String, String>> pairs = pairsById.get(id);
			if (pairs == null)
			{
				return null;
			}
			// A TreeSet built without a comparator orders pairs by their natural ordering, so
			// Pair's compareTo decides the order.
			return new TreeSet<Pair<String, String>>(pairs);
		}
	}
}
