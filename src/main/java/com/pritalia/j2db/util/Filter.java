package com.pritalia.j2db.util;

/**
 * Says which elements a FilteringIterator lets through.
 */
public interface Filter<T>
{
	public boolean accept(Object o);
}
