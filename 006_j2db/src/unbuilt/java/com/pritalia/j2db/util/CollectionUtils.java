package com.pritalia.j2db.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CollectionUtils
{

	/**
	 * Groups a set of objects based on a set of grouping specification and returns a map as root of of a multi dimension tree containing the object in set as leafs.
	 * @param set of objects to be grouped
	 * @param spec grouping specification
	 * @return the root of the groping tree
	 */
	public static Object group(Set set, GroupingSpec spec)
	{
		Map root = new HashMap();
		Map currentLeaf;
		Object value;
		int noFields = spec.getFieldCount();
		Comparator finalCompare = spec.getObjectComparator();
		Iterator it = set.iterator();
		Object obj;
		while (it.hasNext())
		{
			obj = it.next();
			currentLeaf = root;
			value = null;
			for (int i = 0; i < noFields; i++)
			{
				Map tmp = (Map)currentLeaf.get(value);
				if (tmp == null)
				{
					tmp = new TreeMap(spec.getFieldComparator(i));
					currentLeaf.put(value, tmp);
				}
				currentLeaf = tmp;
				value = spec.getFieldValue(obj, i);
			}
			Set fs = (Set)currentLeaf.get(value);
			if (fs == null)
			{
				fs = new TreeSet(finalCompare);
				currentLeaf.put(value, fs);
			}
			fs.add(obj);
		}
		return root.get(null);
	}

	public static String format(Object tree, CollectionFormatter formatter)
	{
		return format(tree, formatter, 0);
	}

	private static String format(Object tree, CollectionFormatter formatter, int level)
	{
		StringBuffer sb = new StringBuffer();
		if (tree instanceof Set)
		{
			sb.append(formatter.getSetStart());
			Iterator it = ((Set)tree).iterator();
			while (it.hasNext())
			{
				sb.append(formatter.formatObject(it.next()));
				if (it.hasNext()) sb.append(formatter.getSetSeparator());
			}
			sb.append(formatter.getSetEnd());
		}
		if (tree instanceof Map)
		{
			sb.append(formatter.getMapStart(level));
			Iterator it = ((Map)tree).entrySet().iterator();
			Map.Entry entry;
			while (it.hasNext())
			{
				entry = (Map.Entry)it.next();
				sb.append(formatter.formatField(level, entry.getKey()));
				sb.append(format(entry.getValue(), formatter, level + 1));
				if (it.hasNext()) sb.append(formatter.getMapSeparator(level));
			}
			sb.append(formatter.getMapEnd(level));
		}
		return sb.toString();
	}

}
