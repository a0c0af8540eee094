/*
 * Compares objects by calling the first argument's compareTo.
 */
package com.pritalia.j2db.util;

import java.util.Comparator;

public class ComparableComparator implements Comparator<Object>
{

	public int compare(Object o1, Object o2)
	{
		// The first argument must implement Comparable, or the cast throws ClassCastException.
		return ((Comparable)o1).compareTo(o2);
	}
}
