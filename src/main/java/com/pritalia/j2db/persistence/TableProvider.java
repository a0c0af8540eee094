package com.pritalia.j2db.persistence;

/**
 * Table provider interface.
 *
 */
public interface TableProvider
{
	/**
	 * Get the provided table.
	 *
	 * @return the provided table.
	 *
	 * @exception RepositoryException
	 */
	Table getTable() throws RepositoryException;

	/**
	 * Get the initial sort.
	 *
	 * @return the initial sort.
	 */
	String getInitialSort();
}
