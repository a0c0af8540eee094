package com.pritalia.j2db.util;

import java.util.Iterator;

/**
 * An extension to the java.util.Iterator.
 */

public interface ObjectIterator extends Iterator
{

	/**
	 * Returns the next element in the iteration.
	 * 
	 * @return the next element.
	 */
	Object next();

	/**
	 * Returns true if the iteration has more elements.
	 * 
	 * @return true if the iterator has more elements.
	 */
	boolean hasNext();

	/**
	 * Returns the next element in the iteration, without advancing the iteration.
	 * 
	 * @return the next element in the iteration.
	 */
	Object peek();

	/**
	 * Returns the previous element in the iteration.
	 * 
	 * @return the previous element.
	 */
	Object previous();

	/**
	 * Inserts the specified object into the iteration.
	 * 
	 * @param o The object to insert.
	 */
	Object insert(Object o);

	/**
	 * Removes the last element returned by the iterator.
	 */
	void remove();
}
