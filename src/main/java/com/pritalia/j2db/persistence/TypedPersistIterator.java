/*
 * Iterates over a list, returning only non-null entries whose type id equals the given one. index
 * always points at the next match, or is -1 when no match remains; the constructor and each next
 * call re-establish that.
 */
package com.pritalia.j2db.persistence;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class TypedPersistIterator<T extends IPersist> implements Iterator<T>
{
	private final List<IPersist> persists;
	private int typeId = 0;
	private int index = 0;

	public TypedPersistIterator(List<IPersist> persists, int persistTypeID)
	{
		this.persists = persists;
		this.typeId = persistTypeID;
		advance();
	}

	public boolean hasNext()
	{
		return index != -1;
	}

	private void advance()
	{
		if (index == -1)
		{
			return;
		}
		// The scan includes index itself, which is why next increments index before calling
		// advance.
		for (int i = index; i < persists.size(); i++)
		{
			IPersist o = (IPersist)persists.get(i);

			if (o != null && o.getTypeID() == typeId)
			{
				index = i; // advance index
				return;
			}
		}
		index = -1;
	}

	public T next()
	{
		if (index == -1) throw new NoSuchElementException();
		IPersist next = (IPersist)persists.get(index);
		index++; // advance
		advance();
		// Unchecked cast: the caller must choose T to match the type id it passed.
		return (T)next;
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

}
