package com.pritalia.j2db.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PersistIterator<T extends IPersist> implements Iterator<T>
{
	private List<IPersist> persists;
	private int index = 0;

	public PersistIterator(List<IPersist> list, int type, Comparator comparator)
	{
		// when a filtered list of a certain type is needed, create that filtered list;
		// otherwise just keep the original list
		if (type > 0)
		{
			this.persists = createFilteredList(list, type);
		}
		else
		{
			this.persists = list;
		}

		IPersist[] sortedArray = persists.toArray(new IPersist[persists.size()]);
		Arrays.sort(sortedArray, comparator);
		// iterate over a sorted copy, the given list is left untouched
		persists = Arrays.asList(sortedArray);
	}

	public boolean hasNext()
	{
		return index < persists.size();
	}

	public T next()
	{
		IPersist next = persists.get(index);
		index++;
		return (T)next;
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @param list the persists to filter, may be null
	 * @param type the type id the objects in the filtered list must have
	 * @return list with objects matching the requested type
	 */
	public static <T> List<T> createFilteredList(List<IPersist> list, int type)
	{
		List<T> finalList = new ArrayList<T>();
		if (list != null)
		 for (int i = 0; i < list.size(); i++)
		 {
			 IPersist curElement = list.get(i);
			 if (curElement != null && (curElement).getTypeID() == type)
			 {
				 finalList.add((T)curElement);
			 }
		 }
		return finalList;
	}
}
