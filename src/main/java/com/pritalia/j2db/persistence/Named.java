package com.pritalia.j2db.persistence;

/**
 * Interface for getting the name of an element.
 */
public interface Named
{
	/**
	 * Get the name of the element.
	 * @return The name, as a String
	 */
	String getName();

}
