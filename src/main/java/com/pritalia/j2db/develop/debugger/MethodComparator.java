package com.pritalia.j2db.develop.debugger;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders methods by name, then by their number of parameters.
 */
public class MethodComparator implements Comparator<Method>
{
	public int compare(Method m1, Method m2)
	{
		int c = m1.getName().compareToIgnoreCase(m2.getName());
		return c != 0 ? c : m1.getParameterTypes().length - m2.getParameterTypes().length;
	}
}
