package com.pritalia.j2db.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the items shared by the components it makes (per application, or for all with a null key).
 */
public class ComponentFactory
{
	public static boolean alternateFlow;
	public static boolean calledFromExternal;

	private static final Map<Object, Map<String, Object>> cachedItems = new ConcurrentHashMap<Object, Map<String, Object>>();

	public static void flushCachedItems(Object application)
	{
		if (application == null) cachedItems.clear();
		else cachedItems.remove(application);
	}
}
