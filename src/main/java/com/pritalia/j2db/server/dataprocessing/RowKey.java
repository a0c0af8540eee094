package com.pritalia.j2db.server.dataprocessing;

import java.util.Arrays;

/**
 * The values of a result row as a key, to drop repeated rows of a distinct query done in memory.
 */
final class RowKey
{
	private final Object[] values;
	private final int hash;

	RowKey(Object[] values)
	{
		this.values = values;
		this.hash = Arrays.deepHashCode(values);
	}

	@Override
	public int hashCode()
	{
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof RowKey && Arrays.deepEquals(values, ((RowKey)obj).values);
	}
}
