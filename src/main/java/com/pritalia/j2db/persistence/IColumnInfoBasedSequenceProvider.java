package com.pritalia.j2db.persistence;

/**
 * A sequence provider that keeps the next values in the column infos.
 */
public interface IColumnInfoBasedSequenceProvider extends ISequenceProvider
{
	public void setNextSequence(ColumnInfo columnInfo) throws RepositoryException;
}
