package com.pritalia.j2db.develop.debugger;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Orders the error code constants of the exceptions by their code, then by name.
 */
class ExceptionFieldComparator implements Comparator<Field>
{
	ExceptionFieldComparator(DebuggerTreeView view)
	{
	}

	public int compare(Field f1, Field f2)
	{
		int c = Integer.compare(code(f1), code(f2));
		return c != 0 ? c : f1.getName().compareTo(f2.getName());
	}

	private static int code(Field f)
	{
		try
		{
			Object value = f.get(null);
			return value instanceof Integer ? ((Integer)value).intValue() : Integer.MAX_VALUE;
		}
		catch (Exception e)
		{
			return Integer.MAX_VALUE;
		}
	}
}
