package com.pritalia.j2db.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList that does not throw on indexes past its end: get returns null there, set and add(index, ..) fill the gap with nulls.
 */
public class SafeArrayList<E> extends ArrayList<E>
{
	public SafeArrayList()
	{
		super();
	}

	public SafeArrayList(int initialCapacity)
	{
		super(initialCapacity);
	}

	public SafeArrayList(Collection< ? extends E> c)
	{
		super(c);
	}

	@Override
	public E get(int index)
	{
		if (index < 0 || index >= size()) return null;
		return super.get(index);
	}

	@Override
	public E set(int index, E element)
	{
		while (index >= size())
		{
			super.add(null);
		}
		return super.set(index, element);
	}

	@Override
	public void add(int index, E element)
	{
		while (index > size())
		{
			super.add(null);
		}
		super.add(index, element);
	}

	@Override
	public E remove(int index)
	{
		if (index < 0 || index >= size()) return null;
		return super.remove(index);
	}
}
