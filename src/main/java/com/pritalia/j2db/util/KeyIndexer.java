package com.pritalia.j2db.util;

/**
 * Gives RadixSorter the bucket (0-255) of an item at a digit position.
 */
public interface KeyIndexer
{
	public int indexOf(Object obj, int radix);
}
