/*
 * Yields each distinct element of a list once, in order of first occurrence. Every call rescans
 * the live list from the start and records handed-out elements in a hash map keyed by equals and
 * hashCode, so items [a, b, a, c] give a, b, c.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

class DistinctIterator<T> implements Iterator<T>
{
	private final Map<T, Boolean> visited;
	private final List<T> items;
	private T current;
	private boolean hasCurrent;
	final EditRecordList editRecordList;

	public DistinctIterator(EditRecordList editRecordList, List<T> items)
	{
		this.editRecordList = editRecordList;
		visited = new HashMap<T, Boolean>();
		hasCurrent = false;
		this.items = items;
	}

	public boolean hasNext()
	{
		boolean hasNext = false;
		for (int i = 0, size = items.size(); i < size; ++i)
		{
			if (!visited.containsKey(items.get(i)))
			{
				hasNext = true;
				break;
			}
		}
		return hasNext;
	}

	public T next()
	{
		// returns the first element of the list that has not been handed out yet
		for (int i = 0, size = items.size(); i < size; ++i)
		{
			current = items.get(i);
			if (!visited.containsKey(current))
			{
				visited.put(current, true);
				hasCurrent = true;
				return current;
			}
		}
		hasCurrent = false;
		throw new NoSuchElementException();
	}

	public void remove()
	{
		// Removes the first element equal to the last one returned from the backing list; before
		// any call to next it does nothing.
		if (hasCurrent) items.remove(current);
	}
}
