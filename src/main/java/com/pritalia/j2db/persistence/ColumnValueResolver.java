package com.pritalia.j2db.persistence;

/**
 * Resolves values for columns.
 * 
 */
public interface ColumnValueResolver
{
	public Object getColumnValue(Column col) throws RepositoryException;

	/**
	 * Same as above, with an extra flag.
	 * 
	 * @throws RepositoryException
	 */
	public Object getColumnValue(Column col, boolean fake) throws RepositoryException;
}
