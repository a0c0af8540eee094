/*
 * Keeps its order on insert by binary search. Every add path, including the ones that take an
 * index and set, goes through add(E), so an index argument never decides the position.
 */
package com.pritalia.j2db.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * List that keeps its elements in order (natural order or that of its comparator); add puts an element at its place.
 */
public class SortedList<E> extends ArrayList<E>
{
	private final Comparator< ? super E> comparator;

	public SortedList()
	{
		// The cast selects the comparator constructor; a bare null would be ambiguous with the
		// Collection constructor.
		this((Comparator< ? super E>)null);
	}

	public SortedList(Comparator< ? super E> comparator)
	{
		super();
		this.comparator = comparator;
	}

	public SortedList(Collection< ? extends E> c)
	{
		this((Comparator< ? super E>)null);
		addAll(c);
	}

	public SortedList(Comparator< ? super E> comparator, Collection< ? extends E> c)
	{
		this(comparator);
		addAll(c);
	}

	@SuppressWarnings("unchecked")
	private int compare(E a, E b)
	{
		if (comparator != null) return comparator.compare(a, b);
		// Without a comparator, elements must be Comparable, or this throws ClassCastException.
		return ((Comparable<Object>)a).compareTo(b);
	}

	@Override
	public boolean add(E e)
	{
		int low = 0;
		int high = size();
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			// The <= test moves past equal elements, so a new one lands after them: adding 3 to
			// [1,3,3,5] ends with low 3, after both 3s.
			if (compare(get(mid), e) <= 0) low = mid + 1;
			else high = mid;
		}
		super.add(low, e);
		return true;
	}

	@Override
	public void add(int index, E e)
	{
		add(e);
	}

	@Override
	public boolean addAll(Collection< ? extends E> c)
	{
		boolean changed = false;
		for (E e : c)
		{
			changed |= add(e);
		}
		return changed;
	}

	@Override
	public boolean addAll(int index, Collection< ? extends E> c)
	{
		return addAll(c);
	}

	@Override
	public E set(int index, E e)
	{
		// The new element goes to its sorted place, which need not be index.
		E old = remove(index);
		add(e);
		return old;
	}

	public void sort()
	{
		Collections.sort(this, comparator);
	}
}
