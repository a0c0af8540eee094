/*
 * Keeps values and their column types in two parallel lists, appended in step, so one index pairs
 * a value with its type. The lists are created on the first add, so an unused instance allocates
 * nothing.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.util.Pair;

import java.util.ArrayList;
import java.util.List;

class ColumnValueList
{
	private List<Object> values;
	private List<ColumnType> types;

	public void add(Object value, ColumnType type)
	{
		// Both lists are created together, so they always have the same length.
		if (values == null)
		{
			values = new ArrayList<Object>();
			types = new ArrayList<ColumnType> ();
		}
		values.add(value);
		types.add(type);
	}
	
	public Pair<Object, ColumnType> getPair(int ix)
	{
		if (values == null)
		{
			// With nothing added, any index, 0 included, fails here and the message is the index.
			throw new IndexOutOfBoundsException(String.valueOf(ix));
		}
		return new Pair<Object, ColumnType>(values.get(ix), types.get(ix));
	}
	
	public int size()
	{
		// Gives 0 instead of failing when nothing has been added.
		return values == null ? 0 : values.size();
	}
}
