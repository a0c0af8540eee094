/*
 * An ordered list of values, each paired with its TypeInfo. It is held as two parallel lists that
 * are created lazily on the first add.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.TypeInfo;
import com.pritalia.j2db.util.Pair;

import java.util.ArrayList;
import java.util.List;

class TypedValueList
{
	private List<Object> values;
	private List<TypeInfo> types;
	/**
	 * Only stored and reported; add accepts values whether or not it is set.
	 */
	private final boolean enabled;

	TypedValueList(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void add(Object value, TypeInfo type)
	{
		if (values == null)
		{
			values = new ArrayList<Object>();
			types = new ArrayList<TypeInfo>();
		}
		values.add(value);
		types.add(type);
	}

	public Pair<Object, TypeInfo> get(int index)
	{
		if (values == null)
		{
			// Before any add, every index is out of range, which matches size() being zero.
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		// Each call builds a new pair from the entries at the same index in both lists.
		return new Pair<Object, TypeInfo>(values.get(index), types.get(index));
	}

	public int size()
	{
		return values == null ? 0 : values.size();
	}
}
