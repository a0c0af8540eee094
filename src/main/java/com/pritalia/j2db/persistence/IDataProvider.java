package com.pritalia.j2db.persistence;

/**
 * Something a data-bound control shows and edits by its id: a table column, a variable, a calculation.
 */
public interface IDataProvider
{
	public String getDataProviderID();

	public int getDataProviderType();
}
