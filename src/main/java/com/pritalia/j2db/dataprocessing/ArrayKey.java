/*
 * Wraps an object array so it can serve as a hash key compared by element contents.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.Arrays;

class ArrayKey
{
	Object[] values;

	public ArrayKey(Object[] values)
	{
		// The array is stored, not copied, so changing its elements after using it as a key
		// changes its hash.
		this.values = values;
	}

	private static int hashCode(Object[] array)
	{
		if (array == null) return 0;

		int result = 1;

		for (Object element : array)
			result = 31 * result + (element == null ? 0 : element.hashCode());

		return result;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// For {"a"}, the element hash 97 gives an array hash of 31+97=128 and a result of
		// 31+128=159.
		result = prime * result + hashCode(values);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ArrayKey other = (ArrayKey)obj;
		if (!Arrays.equals(values, other.values)) return false;
		return true;
	}

}
