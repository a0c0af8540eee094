/*
 * Declares one check on a Table that may throw RepositoryException.
 */
package com.pritalia.j2db.persistence;

public interface TableChecker
{
	void checkTable(Table table) throws RepositoryException;
}
