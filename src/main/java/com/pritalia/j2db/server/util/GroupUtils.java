package com.pritalia.j2db.server.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Static utility class
 */
public class GroupUtils
{

	/**
	 * Group objects into a tree. The depth of the tree is determined by the specifier.
	 * @param set the objects to group
	 * @return the root of the tree
	 */
	public static Object group(Set set, GroupSpecifier specifier)
	{
		Map root = new HashMap();
		int depth = specifier.getDepth();
		Comparator comparator = specifier.getComparator();

		for (Iterator i = set.iterator(); i.hasNext();)
		{
			// element to place in the tree
			Object element = i.next();
			Map node = root;
			Object key = null;
			// create missing intermediate nodes
			for (int d = 0; d < depth; d++)
			{
				Map child = (Map)node.get(key);
				if (child == null)
				{
					node.put(key, child = new TreeMap(specifier.getComparator(d)));
				}
				node = child;
				key = specifier.getKey(element, d);
			}
			// add the element to the leaf node
			Set leaf = (Set)node.get(key);
			if (leaf == null)
			{
				node.put(key, leaf = new TreeSet(comparator));
			}
			leaf.add(element);
		}

		return root.get(null); // return root of the tree
	}

	/**
	 * Convenience method.
	 * @see #format(Object, GroupFormatter, int)
	 */
	public static String format(Object object, GroupFormatter formatter)
	{
		return format(object, formatter, 0);
	}

	private static String format(Object object, GroupFormatter formatter, int depth)
	{
		StringBuffer buffer = new StringBuffer();
		if (object instanceof Set)
		{
			// format a Set, element by element
			buffer.append(formatter.setOpen());
			for (Iterator i = (((Set)object).iterator()); i.hasNext();)
			{
				buffer.append(formatter.formatElement(i.next()));
				if (i.hasNext())
				{
					buffer.append(formatter.setSeparator());
				}
			}
			buffer.append(formatter.setClose());
		}
		else if (object instanceof Map)
		{
			// format key/value pairs
			buffer.append(formatter.mapOpen(depth));
			for (Iterator i = (((Map)object).entrySet().iterator()); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry)i.next(); // map's entry (key and value)
				buffer.append(formatter.formatKey(depth, entry.getKey()));
				buffer.append(format(entry.getValue(), formatter, depth + 1));
				if (i.hasNext())
				{
					buffer.append(formatter.mapSeparator(depth));
				}
			}
			buffer.append(formatter.mapClose(depth));
		}
		return buffer.toString();
	}

}
