package com.pritalia.j2db.dataprocessing;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Row keys: a row is known by the hash key made of its primary key values. An instance is an entry of the client's foundset cache (006 names
 * it CacheEntry): the foundsets made on the table of a data source, kept while they are used, when the server last asked to flush their data
 * and when they were last read again.
 */
public class RowManager
{
	private final Key key;
	private final Map<FoundSet, Boolean> foundSets = Collections.synchronizedMap(new WeakHashMap<FoundSet, Boolean>());
	private long activityTimestamp;
	private long flushTimestamp;
	// how long the flush of this entry waits, longer while the server asks again and again
	int flushDelay;

	RowManager(String source)
	{
		this.key = new Key(source);
	}

	Key getKey()
	{
		return key;
	}

	void addFoundSet(FoundSet foundSet)
	{
		foundSets.put(foundSet, Boolean.TRUE);
	}

	/**
	 * The foundsets of the entry that are still used.
	 */
	FoundSet[] getFoundSets()
	{
		synchronized (foundSets)
		{
			return foundSets.keySet().toArray(new FoundSet[0]);
		}
	}

	/**
	 * The data of the entry was asked for now: the next flush reads it again.
	 */
	void updateActivityTimestamp()
	{
		activityTimestamp = System.nanoTime();
	}

	/**
	 * Reads the data of the foundsets again when it was asked for since the last flush; false when no foundset uses the entry any more.
	 */
	boolean flush()
	{
		FoundSet[] sets = getFoundSets();
		if (activityTimestamp > flushTimestamp)
		{
			flushTimestamp = System.nanoTime();
			flushDelay = 0;
			for (FoundSet foundSet : sets)
			{
				foundSet.notifyChange(FoundSet.UPDATE_ACTION, null);
			}
		}
		return sets.length > 0;
	}

	static class Key
	{
		private final String source;

		Key(String source)
		{
			this.source = source;
		}

		String getSource()
		{
			return source;
		}
	}

	/**
	 * Creates the key of a row from its pk values; equal values of different number types give the same key.
	 */
	public static String createPKHashKey(Object[] pk)
	{
		if (pk == null) return null;
		StringBuilder sb = new StringBuilder();
		for (Object value : pk)
		{
			String s;
			if (value == null || value instanceof ValueFactory.NullValue)
			{
				s = null;
			}
			else if (value instanceof ValueFactory.DbIdentValue)
			{
				Object pkValue = ((ValueFactory.DbIdentValue)value).getPkValue();
				s = pkValue == null ? Integer.toHexString(System.identityHashCode(value)) : keyString(pkValue);
			}
			else
			{
				s = keyString(value);
			}
			if (s == null)
			{
				sb.append('-');
			}
			else
			{
				sb.append(s.length()).append('.').append(s);
			}
			sb.append(';');
		}
		return sb.toString();
	}

	private static String keyString(Object value)
	{
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal)
		{
			BigDecimal bd = value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
			if (bd.signum() == 0) return "0"; //$NON-NLS-1$
			bd = bd.stripTrailingZeros();
			return bd.scale() <= 0 ? bd.toBigInteger().toString() : bd.toPlainString();
		}
		if (value instanceof Number) return value.toString();
		if (value instanceof Date) return Long.toString(((Date)value).getTime());
		if (value instanceof byte[])
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : (byte[])value)
			{
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		}
		return value.toString();
	}
}
