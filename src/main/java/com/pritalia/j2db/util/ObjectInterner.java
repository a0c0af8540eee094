/*
 * Maps each visited object to the first equal object seen, so equal values share one instance;
 * nothing is ever removed from the cache.
 */
package com.pritalia.j2db.util;

import java.util.HashMap;
import java.util.Map;

public class ObjectInterner implements Visitor
{
	Map cache = new HashMap();

	public ObjectInterner()
	{
		super();
	}

	public Object visit(Object o)
	{
		Object in = cache.get(o);
		if (in == null)
		{
			in = o;
			cache.put(o, o);
		}
		return in;
	}
}
