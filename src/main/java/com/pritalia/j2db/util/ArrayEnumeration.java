/*
 * Enumerates the given array's elements in index order, one per nextElement call.
 */
package com.pritalia.j2db.util;

import java.util.Enumeration;

class ArrayEnumeration implements Enumeration
{

	int ptr;
	final Object[] arr;
	final SortedProperties owner;

	ArrayEnumeration(SortedProperties owner, Object[] arr)
	{
		this.owner = owner;
		this.arr = arr;
		ptr = 0;
	}

	public boolean hasMoreElements()
	{
		// Stays true until ptr reaches the array length, so an empty array yields nothing.
		return ptr < arr.length;
	}

	public Object nextElement()
	{
		return arr[ptr++];
	}

}
