package com.pritalia.j2db.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Properties whose keys() enumeration runs in sorted key order.
 */
public class SortedProperties extends Properties
{
	@Override
	public synchronized Enumeration<Object> keys()
	{
		Object[] keys = keySet().toArray();
		Arrays.sort(keys);
		return new ArrayEnumeration(this, keys);
	}
}
