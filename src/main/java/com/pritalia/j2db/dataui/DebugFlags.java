package com.pritalia.j2db.dataui;

import com.pritalia.j2db.component.ComponentFactory;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.persistence.ValueList;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The data-bound controls' switches (off: the controls take their normal paths) and the caches of items they share, which a reload of the
 * solution flushes.
 */
public class DebugFlags
{
	public static boolean enabled;
	public static boolean debug;

	private static final Map<Object, Object> valueListModels = new WeakHashMap<Object, Object>();
	private static final Map<Object, Object> styles = new WeakHashMap<Object, Object>();

	static synchronized void cacheValueListModel(ValueList valueList, Object model)
	{
		valueListModels.put(valueList, model);
	}

	public static synchronized void flushValueList(ValueList valueList)
	{
		valueListModels.remove(valueList);
	}

	public static synchronized void flushStyle(Style style)
	{
		styles.remove(style);
	}

	public static synchronized void flushCachedItems()
	{
		valueListModels.clear();
		styles.clear();
		ComponentFactory.flushCachedItems(null);
	}
}
