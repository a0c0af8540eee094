/*
 * Wraps an Object[] so arrays with equal contents compare equal and hash alike, which makes the
 * wrapper usable as a key in hash collections.
 */
package com.pritalia.j2db.server.dataprocessing;

import java.util.Arrays;

class ValueArray
{
	Object[] values;

	public ValueArray(Object[] values)
	{
		this.values = values;
	}

	/**
	 * 
	 * @see Arrays#hashCode(Object[])
	 */
	private static int hashCode(Object[] a)
	{
		// This follows Arrays.hashCode, so {1} gives 31 * 1 + 1 = 32 and the instance hashCode
		// then gives 31 + 32 = 63.
		if (a == null) return 0;

		int result = 1;

		for (Object element : a)
			result = 31 * result + (element == null ? 0 : element.hashCode());

		return result;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + hashCode(values);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ValueArray other = (ValueArray)obj;
		// Elements are compared with equals, which keeps equals consistent with the element hash
		// above. The values field can be replaced or its contents changed after the wrapper is
		// stored as a key, and that changes its hash.
		if (!Arrays.equals(values, other.values)) return false;
		return true;
	}	
}
