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

/** Functions as root for clientsByPair and pairsByClient. */

@TerracottaInstrumentedClass

public class SubscriptionIndex
{
	
	@TerracottaRoot
	private final HashMap<Pair<String, String>, Set<String>> clientsByPair = new HashMap<Pair<String, String>, Set<String>>();
	@TerracottaRoot
	private final HashMap<String, Set<Pair<String, String>>> pairsByClient = new HashMap<String, Set<Pair<String, String>>>();

	private static final String[] STRINGS = { decode(""), decode("") };

	// Strings are stored xor-ed with a repeating five value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 28;
					break;
				case 1 :
					key = 112;
					break;
				case 2 :
					key = 83;
					break;
				case 3 :
					key = 34;
					break;
				default :
					key = 115;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	@TerracottaAutolockWrite
	public void add(String clientId, String server, String table)
	{
		synchronized (clientsByPair)
		{
			// Make a new pair and look for that pair, adding clientId to the set
			Pair<String, String> newPair = new Pair<String, String>(server, table);
			Set<String> clientIds = clientsByPair.get(newPair);
			if (clientIds == null)
			{
				clientIds = new HashSet<String>();
				clientsByPair.put(newPair, clientIds);
			}
			clientIds.add(clientId);
			if (Debug.tracing())
			{
				Debug.trace(STRINGS[0] + clientId + STRINGS[1] + server + '.' + table);
			}
			// Look up the pairs of this client, adding the new pair to the set
			Set<Pair<String, String>> pairs = pairsByClient.get(clientId);
			if (pairs == null)
			{
				pairs = new HashSet<Pair<String, String>>();
				pairsByClient.put(clientId, pairs);
			}
			pairs.add(newPair);
		}
	}
	
	@TerracottaAutolockWrite
	public void remove(String clientId)
	{
		synchronized (clientsByPair)
		{
			Set<Pair<String, String>> pairs = pairsByClient.remove(clientId);
			if (pairs != null)
			{
				// remove clientId from all of the clientsByPair sets
				for (Pair<String, String> pair : pairs)
				{
					Set<String> clientIds = clientsByPair.get(pair);
					if (clientIds != null)
					{
						// Remove the clientId
						clientIds.remove(clientId);
						if (clientIds.size() == 0)
						{
							clientsByPair.remove(pair);
						}
					}
				}
			}
		}
	}
	
	/**
	 *  Get the set of clientIds for a given server & table. This may be null to indicate no entry was found.
	 */
	@TerracottaAutolockRead
	public Set<String> getClients(String server, String tableName)
	{
		synchronized (clientsByPair)
		{
			Pair<String, String> pair = new Pair<String, String>(server, tableName);
			HashSet<String> clientSet = (HashSet<String>)clientsByPair.get(pair);
			return clientSet != null ? (Set<String>)clientSet.clone() : null;
		}
	}
	
	/**
	 *  Get the set of server, table pairs for a given client. This may be null to indicate no entry was found.
	 */
	@TerracottaAutolockRead
	public Set<Pair<String, String>> getPairs(String clientId)
	{
		synchronized (clientsByPair)
		{
			Set<Pair<String, String>> pairsFound = pairsByClient.get(clientId);
			return pairsFound == null ? null : new TreeSet<Pair<String, String>>(pairsFound);
		}
	}

	/**
	 * @return the (server, table) pairs used by any client
	 */
	@TerracottaAutolockRead
	public Set<Pair<String, String>> getAllPairs()
	{
		synchronized (clientsByPair)
		{
			return new TreeSet<Pair<String, String>>(clientsByPair.keySet());
		}
	}
	
}
