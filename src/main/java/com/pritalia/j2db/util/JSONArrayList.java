/*
 * Shows a JSONArray as a list; reads convert values with JSONUtils.toJava and writes go through
 * JSONArray.put.
 */
package com.pritalia.j2db.util;

import java.util.AbstractList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A wrapper to view a JSONArray as a list
 */
public class JSONArrayList extends AbstractList<Object>
{

	private final JSONArray array;

	public JSONArrayList(JSONArray a)
	{
		array = a;
	}

	public Object get(int index)
	{
		return JSONUtils.toJava(array.opt(index));
	}

	public int size()
	{
		return array.length();
	}

	@Override
	public void add(int index, Object element)
	{
		// Copies each element up one slot, from the end down to index, then writes the new one;
		// adding x at 1 to [a,b] gives [a,x,b].
		for (int i = size(); i > index; i--)
		{
			set(i, array.opt(i - 1));
		}
		set(index, element);
	}

	@Override
	public Object set(int index, Object element)
	{
		try
		{
			Object old = get(index);
			array.put(index, element);
			return old;
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		return array.toString();
	}
}
