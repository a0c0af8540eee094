package com.pritalia.j2db.server.dataprocessing;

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
 * Keeps a two-way mapping between names and server/table pairs, shared in a clustered environment.
 * 
 */
@TerracottaInstrumentedClass
public class PairRegistry
{
	@TerracottaRoot
	private final HashMap<Pair<String, String>, Set<String>> namesByPair;
	@TerracottaRoot
	private final HashMap<String, Set<Pair<String, String>>> pairsByName;

	/**
	 * Sole empty constructor
	 */
	public PairRegistry()
	{
		namesByPair = new HashMap<Pair<String, String>, Set<String>>();
		pairsByName = new HashMap<String, Set<Pair<String, String>>>();
	}

	/**
	 * Add a name to a serverName/tableName pair.
	 * 
	 * @param name
	 * @param serverName 
	 * @param tableName 
	 */
	@TerracottaAutolockWrite
	public void add(String name, String serverName, String tableName)
	{
		synchronized (namesByPair)
		{
			Pair<String, String> pair = new Pair<String, String>(serverName, tableName);
			Set<String> triggerSet = namesByPair.get(pair);
			if (triggerSet == null)
			{
				triggerSet = new HashSet<String>();
				namesByPair.put(pair, triggerSet);
			}
			triggerSet.add(name);

			if (Debug.tracing())
			{
				Debug.trace(new StringBuilder(strings[1]).append(name).append(strings[0]).append(serverName).append('.').append(tableName).toString());
			}

			Set<Pair<String, String>> pairSet = pairsByName.get(name);
			if (pairSet == null)
			{
				pairSet = new HashSet<Pair<String, String>>();
				pairsByName.put(name, pairSet);
			}
			pairSet.add(pair);
		}
	}

	/**
	 * Remove this name from all pairs.
	 * 
	 * @param name
	 */
	@TerracottaAutolockWrite
	public void remove(String name)
	{
		synchronized (namesByPair)
		{
			Set<Pair<String, String>> pairSet = pairsByName.remove(name);
			if (pairSet != null)
			{
				for (Pair<String, String> pair : pairSet)
				{
					Set<String> triggerSet = namesByPair.get(pair);
					if (triggerSet != null)
					{
						triggerSet.remove(name);
						if (triggerSet.size() == 0)
						{
							namesByPair.remove(pair);
						}
					}
				}
			}
		}
	}

	/**
	 * Get the names registered for server/tablename
	 * @param serverName 
	 * @param tableName 
	 */
	@SuppressWarnings("unchecked")
	@TerracottaAutolockRead
	public Set<String> get(String serverName, String tableName)
	{
		synchronized (namesByPair)
		{
			Pair<String, String> pair = new Pair<String, String>(serverName, tableName);
			HashSet<String> triggerSet = (HashSet<String>)namesByPair.get(pair);
			if (triggerSet != null)
			{
				// Clone to prevent changes afterwards
				triggerSet = (HashSet<String>)triggerSet.clone();
			}
			return triggerSet;
		}
	}

	/**
	 * Get all the pairs registered for this name
	 * @param name 
	 * @return all the pairs registered for this name
	 */
	@TerracottaAutolockRead
	public Set<Pair<String, String>> getPairs(String name)
	{
		synchronized (namesByPair)
		{
			Set<Pair<String, String>> pairSet = pairsByName.get(name);
			if (pairSet == null)
			{
				return null;
			}
			return new TreeSet<Pair<String, String>>(pairSet);
		}
	}


	private static final String[] strings;
	static
	{
		// decodes the obfuscated string table
		String[] array = new String[] { "", "" };
		for (int index = 0; index < array.length; index++)
		{
			char[] dataChars = array[index].toCharArray();
			for (int i = 0; i < dataChars.length; i++)
			{
				char mask;
				switch (i % 5)
				{
					case 0 :
						mask = '\u003d';
						break;
					case 1 :
						mask = '\u0071';
						break;
					case 2 :
						mask = '\u0064';
						break;
					case 3 :
						mask = '\u0010';
						break;
					default :
						mask = '\u0075';
						break;
				}
				dataChars[i] = (char)(dataChars[i] ^ mask);
			}
			array[index] = new String(dataChars).intern();
		}

		strings = array;
	}
}
