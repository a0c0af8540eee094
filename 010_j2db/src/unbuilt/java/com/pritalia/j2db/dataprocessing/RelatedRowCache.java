/*
 * Keeps a two-way index of cached related rows: rowsByPair maps a Pair of row id and foreign table
 * to a map from foreign pk to RowInfo, and entriesByKey maps a key to the set of RowInfo objects
 * registered under it. Each RowInfo covers the pks added by one addEntries call. Every read and
 * write of both maps happens inside synchronized(rowsByPair), which keeps the two consistent.
 * keysFor, snapshot and entriesFor hand out copies or clones.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class RelatedRowCache
{

	private HashMap rowsByPair = new HashMap();
	private HashMap entriesByKey = new HashMap();

	Set addEntries(String key, String rowId, String foreignTable, Set pks)
	{
		if (key == null || rowId == null || foreignTable == null || pks == null) return null;
		if (pks.size() == 0) return pks;

		// Working on a sorted copy lets already-present pks be removed below without touching the
		// caller's set.
		pks = new TreeSet(pks);

		synchronized (rowsByPair)
		{
			Pair pair = new Pair(rowId, foreignTable);
			Map columns = (Map)rowsByPair.get(pair);
			if (columns == null)
			{
				columns = new HashMap();
				rowsByPair.put(pair, columns);
			}
			else
			{
				for (Iterator it = pks.iterator(); it.hasNext();)
				{
					Object pk = it.next();
					RowInfo rowInfo;
					if ((rowInfo = (RowInfo)columns.get(pk)) != null)
					{
						if (!key.equals(rowInfo.getLabel()))
						{
							// A pk already held under another key rejects the whole call, before
							// anything is added.
							return null; // can't add that
						}
						else
						{
							// Pks already held under the same key are dropped, so repeating a call
							// adds nothing and returns an empty set.
							it.remove();
						}
					}
				}
			}
			if (pks.size() > 0)
			{
				// One RowInfo is shared by all newly added pks; for pks {1, 2} under key "k", both
				// 1 and 2 map to the same RowInfo, which is also added to the set for "k".
				RowInfo rowInfo = new RowInfo(this, rowId, foreignTable, pks, key, System.currentTimeMillis(), null);
				for (Iterator it = pks.iterator(); it.hasNext();)
				{
					Object pk = it.next();
					columns.put(pk, rowInfo);
				}
				Set keyInfo = (Set)entriesByKey.get(key);
				if (keyInfo == null)
				{
					keyInfo = new HashSet();
					entriesByKey.put(key, keyInfo);
				}
				keyInfo.add(rowInfo);
			}
			return pks;
		}
	}

	Set removeEntries(String key, String viaRowId, String foreignTable, Set pks)
	{
		Set removedPks = new HashSet();
		if (key == null || viaRowId == null || foreignTable == null || pks == null) return removedPks;

		synchronized (rowsByPair)
		{
			Pair pair = new Pair(viaRowId, foreignTable);
			Map columns = (Map)rowsByPair.get(pair);
			if (columns != null)
			{
				for (Iterator it = pks.iterator(); it.hasNext();)
				{
					Object pk = it.next();
					RowInfo rowInfo;
					if ((rowInfo = (RowInfo)columns.get(pk)) != null)
					{
						columns.remove(pk);
						// The pk also leaves the set returned by _access$100; once that set is
						// empty, the RowInfo is dropped from its label's set, and the label itself
						// when no RowInfo remains.
						RowInfo._access$100(rowInfo).remove(pk);
						if (RowInfo._access$100(rowInfo).size() == 0)
						{
							Set keyInfo = (Set)entriesByKey.get(rowInfo.getLabel());
							keyInfo.remove(rowInfo);

							if (keyInfo.size() == 0)
							{
								entriesByKey.remove(rowInfo.getLabel());
							}
						}

						removedPks.add(pk);
					}
				}
				// Pairs with no pk left are removed, so containsPair then reports false for them.
				if (columns.size() == 0)
				{
					rowsByPair.remove(pair);
				}
			}
		}
		return removedPks;

	}

	Map removeByKey(String key)
	{
		Map pairs = new HashMap();

		synchronized (rowsByPair)
		{
			Set rows = (Set)entriesByKey.remove(key);
			if (rows != null)
			{
				for (Iterator it = rows.iterator(); it.hasNext();)
				{
					RowInfo rowInfo = (RowInfo)it.next();
					// The pair is rebuilt from the RowInfo's name and title to find its pk map;
					// the result groups the freed pks by that pair.
					Pair pair = new Pair(rowInfo.getName(), rowInfo.getTitle());

					Set pks = (Set)pairs.get(pair);
					if (pks == null)
					{
						pairs.put(pair, pks = new HashSet());
					}

					Map columns = (Map)rowsByPair.get(pair);
					for (Iterator it2 = rowInfo.getColumns().iterator(); it2.hasNext();)
					{
						columns.remove(it2.next());
					}
					if (columns.size() == 0)
					{
						rowsByPair.remove(pair);
					}

					pks.addAll(rowInfo.getColumns());
				}
			}

		}

		return pairs;
	}

	Set keysFor(String rowId, String foreignTable)
	{
		synchronized (rowsByPair)
		{
			Pair pair = new Pair(rowId, foreignTable);
			Map rowsToKeys = (Map)rowsByPair.get(pair);
			// A copy of the pk set, empty when the pair is unknown.
			Set keys = rowsToKeys != null ? new HashSet(rowsToKeys.keySet()) : new HashSet();
			return keys;
		}
	}

	boolean containsPair(String rowId, String foreignTable)
	{
		Pair pair = new Pair(rowId, foreignTable);
		synchronized (rowsByPair)
		{
			return rowsByPair.containsKey(pair);
		}
	}

	/**
	 * @return false if one of the given foreign pks is already registered for this pair under another key
	 */
	boolean isCompatible(String key, String rowId, String foreignTable, Set foreignPKs)
	{
		Pair pair = new Pair(rowId, foreignTable);

		synchronized (rowsByPair)
		{
			Map columns = (Map)rowsByPair.get(pair);

			if (columns != null)
			{
				for (Iterator it = foreignPKs.iterator(); it.hasNext();)
				{
					Object foreignPK = it.next();

					RowInfo rowInfo;
					if ((rowInfo = (RowInfo)columns.get(foreignPK)) != null)
					{
						if (!RowInfo._access$200(rowInfo).equals(key)) return false; // incompatible
					}
				}
			}
			// Also reached when the pair is unknown, which counts as compatible.
			return true;
		}
	}

	Map snapshot()
	{
		synchronized (rowsByPair)
		{
			// Deep copy: outer and inner maps are new TreeMaps and each RowInfo is cloned, so the
			// result can be read without the lock.
			TreeMap map = new TreeMap();
			for (Map.Entry element : (Set<Map.Entry>)rowsByPair.entrySet())
			{
				Map value = (Map)element.getValue();
				TreeMap clonedValue = new TreeMap();

				for (Iterator it = value.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry element2 = (Map.Entry)it.next();
					clonedValue.put(element2.getKey(), ((RowInfo)element2.getValue()).clone());
				}
				map.put(element.getKey(), clonedValue);
			}

			return map;
		}
	}

	Set entriesFor(String key)
	{
		synchronized (rowsByPair)
		{
			Set rows = (Set)entriesByKey.get(key);
			// Returns null, not an empty set, when nothing is registered under the key.
			if (rows == null) return null;

			Set cloned = new TreeSet();
			for (Iterator it = rows.iterator(); it.hasNext();)
			{
				cloned.add(((RowInfo)it.next()).clone());
			}
			return cloned;
		}
	}
}
