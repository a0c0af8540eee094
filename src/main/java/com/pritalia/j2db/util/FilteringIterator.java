package com.pritalia.j2db.util;

import java.util.Iterator;

public class FilteringIterator<T> implements Iterator<T>
{

	private final Iterator<?> iterator;
	private final Filter<T> filter;
	private Object pending = null;
	private boolean hasPending = false;

	public FilteringIterator(Iterator<?> iterator, Filter<T> filter)
	{
		super();
		this.iterator = iterator;
		this.filter = filter;
	}

	public boolean hasNext()
	{
		while (!hasPending && iterator.hasNext())
		{
			pending = iterator.next();
			if (filter.accept(pending))
			{
				hasPending = true;
			}
			else
			{
				pending = null;
			}
		}
		return hasPending;
	}

	@SuppressWarnings("unchecked")
	public T next()
	{
		if (hasNext())
		{
			hasPending = false;
			Object obj = pending;
			pending = null;
			return (T)obj;
		}
		else
		{
			return null;
		}
	}

	public void remove()
	{
		if (hasPending)
		{
			hasPending = false;
			pending = null;
			iterator.remove();
		}
	}

}
