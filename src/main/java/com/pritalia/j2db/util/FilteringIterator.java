/*
 * Wraps an iterator and yields only the elements the filter accepts, looking one accepted element
 * ahead. hasNext pulls and tests inner elements until one passes and holds it as pending. next
 * hands out that pending element and marks it removable, so remove acts on the inner iterator's
 * last returned element.
 */
package com.pritalia.j2db.util;

import java.util.Iterator;

public class FilteringIterator<T> implements Iterator<T>
{

	private final Iterator<?> iterator;
	private final Filter<T> filter;
	private Object pending = null;
	private boolean hasPending = false;
	private boolean removable = false;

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
			// A look-ahead advances the inner iterator past the element last returned, so removal
			// is disabled here and a later remove throws instead of deleting the wrong element.
			removable = false;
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
			removable = true;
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
		if (!removable)
		{
			throw new IllegalStateException();
		}
		removable = false;
		iterator.remove();
	}

}
