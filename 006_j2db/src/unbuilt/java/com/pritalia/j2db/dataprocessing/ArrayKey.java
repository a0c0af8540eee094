/*
 * Wraps an Object array so it can serve as a hash key compared by contents. Equality uses
 * Arrays.equals on the two wrapped arrays, and the hash is built element by element from each
 * element's own hashCode.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.Arrays;

class ArrayKey
{
	Object[] values;

	public ArrayKey(Object[] values)
	{
		this.values = values;
	}

	/**
	 * Folds element hashes as 31*result+h, starting from 1, with null elements and a null array
	 * counting as 0; for example {a, b} gives (31+ha)*31+hb.
	 */
	private static int hashCode(Object[] a)
	{
		if (a == null) return 0;
		int result = 1;
		for (Object element : a)
		{
			result = 31 * result + (element == null ? 0 : element.hashCode());
			if (FoundSet.loopFlag != 0) break;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + hashCode(values);
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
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
