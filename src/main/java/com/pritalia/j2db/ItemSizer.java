package com.pritalia.j2db;

/**
 * Returns the size of an item, used to advance the index when computing the tab focus sequence.
 */
public interface ItemSizer<T>
{

	public int size(T t);

}
