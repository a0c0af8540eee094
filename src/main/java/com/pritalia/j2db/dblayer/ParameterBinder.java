package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseColumnType;
import com.pritalia.j2db.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The values (with their column types) bound to the placeholders of a query, in placeholder order.
 */
class ParameterBinder
{
	private final List<Pair<Object, BaseColumnType>> values;

	ParameterBinder(List<Pair<Object, BaseColumnType>> values)
	{
		this.values = values == null ? new ArrayList<Pair<Object, BaseColumnType>>() : values;
	}

	public void add(Object value, BaseColumnType type)
	{
		values.add(new Pair<Object, BaseColumnType>(value, type));
	}

	public Pair<Object, BaseColumnType> get(int index)
	{
		return values.get(index);
	}

	public int size()
	{
		return values.size();
	}

	/**
	 * @return the bound values
	 */
	public List<Object> arguments()
	{
		List<Object> arguments = new ArrayList<Object>(values.size());
		for (Pair<Object, BaseColumnType> pair : values)
		{
			arguments.add(pair.getLeft());
		}
		return arguments;
	}
}
