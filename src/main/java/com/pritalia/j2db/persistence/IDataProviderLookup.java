package com.pritalia.j2db.persistence;

/**
 * Finds the data provider of a form or table by its id.
 */
public interface IDataProviderLookup
{
	public IDataProvider getDataProvider(String dataProviderId) throws RepositoryException;
}
