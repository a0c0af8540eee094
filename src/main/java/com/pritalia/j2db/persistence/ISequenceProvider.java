package com.pritalia.j2db.persistence;

/**
 * Gives next values of sequences.
 */
public interface ISequenceProvider
{
	public Object getNextSequence(Column column, boolean reuseCache) throws RepositoryException;

	/**
	 * Set the sequence to the highest value in the database column.
	 *
	 * @return the next value of the sequence
	 */
	public Object syncSequence(Column column) throws RepositoryException;
}
