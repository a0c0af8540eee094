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

/**
 * Object used for mapping dependencies between different id's
 */
@TerracottaInstrumentedClass
@SuppressWarnings("nls")
public class DependencyIndex
{
	// ids can depend on multiple dependencies, so dependencies have a n to m relation with ids
	@TerracottaRoot
	@SuppressWarnings("unchecked")
	private final HashMap<Pair<String/* server name */, String/* table name */>, Set<String>> pairToIds = new HashMap<Pair<String, String>, Set<String>>();
	@TerracottaRoot
	@SuppressWarnings("unchecked")
	private final HashMap<String, Set<Pair<String/* server name */, String/* table name */>>> idToPairs = new HashMap<String, Set<Pair<String, String>>>();

	private static final String[] strings;

	static
	{
		String[] encoded = { "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
	}

	// strings are stored xor-masked with a five character key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 126;
					break;
				case 1 :
					mask = 110;
					break;
				case 2 :
					mask = 104;
					break;
				case 3 :
					mask = 116;
					break;
				default :
					mask = 116;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Add a dependency between the id object and the table.
	 */
	@TerracottaAutolockWrite
	public void add(String id, String serverName, String dependsOn)
	{
		synchronized (pairToIds)
		{
			Pair<String, String> key = new Pair<String, String>(serverName, dependsOn);
			Set<String> ids = pairToIds.get(key);
			if (ids == null)
			{
				ids = new HashSet<String>();
				pairToIds.put(key, ids);
			}
			ids.add(id);
			if (Debug.tracing()) Debug.trace(new StringBuilder(strings[0]).append(id).append(strings[1]).append(serverName).append('.').append(dependsOn).toString());

			Set<Pair<String, String>> dependsOnSet = idToPairs.get(id);
			if (dependsOnSet == null)
			{
				dependsOnSet = new HashSet<Pair<String, String>>();
				idToPairs.put(id, dependsOnSet);
			}
			dependsOnSet.add(key);
		}
	}

	/**
	 * Remove the object from all dependencies
	 */
	@TerracottaAutolockWrite
	public void removeId(String id)
	{
		synchronized (pairToIds)
		{
			Set<Pair<String, String>> depPairs = idToPairs.remove(id);
			if (depPairs != null)
			{
				for (Pair<String, String> depPair : depPairs)
				{
					Set<String> ids = pairToIds.get(depPair);
					if (ids != null)
					{
						ids.remove(id);
						if (ids.size() == 0) pairToIds.remove(depPair);
					}
				}
			}
		}
	}

	/**
	 * Get the ids dependent on the table.
	 */
	@TerracottaAutolockRead
	public Set<String> getIds(String serverName, String tableName)
	{
		Set<String> ids = null;
		synchronized (pairToIds)
		{
			Pair<String, String> key = new Pair<String, String>(serverName, tableName);
			HashSet<String> idSet = (HashSet<String>)pairToIds.get(key);
			if (idSet != null) ids = (Set<String>)idSet.clone();
		}
		return ids;
	}

	/**
	 * Get all pairs of table dependencies for an id.
	 */
	@TerracottaAutolockRead
	public Set<Pair<String/*servername*/, String/*tablename*/>> getPairs(String id)
	{
		synchronized (pairToIds)
		{
			Set<Pair<String, String>> depPairs = idToPairs.get(id);
			if (depPairs != null)
			{
				return new TreeSet<Pair<String, String>>(depPairs); // copy because it is also changed in pair set
			}
			return null;
		}
	}
}
