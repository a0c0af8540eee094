/*
 * Keeps values paired with their column types in two parallel lists that are created lazily on the
 * first add, so an empty instance allocates nothing.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseColumnType;
import com.pritalia.j2db.util.Pair;

import java.util.ArrayList;
import java.util.List;

class TypedValueList
{
	private List<Object> values;
	private List<BaseColumnType> types;

	TypedValueList()
	{
	}

	public void add(Object value, BaseColumnType type)
	{
		// Both lists are created together, keeping index i of each in step.
		if (values == null)
		{
			values = new ArrayList<Object>();
			types = new ArrayList<BaseColumnType>();
		}
		values.add(value);
		types.add(type);
	}

	public Pair<Object, BaseColumnType> get(int index)
	{
		if (values == null)
		{
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		return new Pair<Object, BaseColumnType>(values.get(index), types.get(index));
	}

	public int size()
	{
		return values == null ? 0 : values.size();
	}
}
