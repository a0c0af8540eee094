package com.pritalia.j2db.develop.debugger;

import java.util.HashMap;

/**
 * Java class names to the type names that scripts see: a name that is not mapped gives its simple name (without the
 * package; an array's component with []).
 */
public class TypeNameMap extends HashMap<Object, Object>
{
	@Override
	public Object get(Object key)
	{
		Object value = super.get(key);
		if (value != null || !(key instanceof String)) return value;
		String name = (String)key;
		if (name.startsWith("[L") && name.endsWith(";")) return get(name.substring(2, name.length() - 1)) + "[]";
		int dot = Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
		return dot < 0 ? name : name.substring(dot + 1);
	}
}
