package com.pritalia.j2db.persistence;

import com.pritalia.j2db.dataprocessing.IFoundSetManager;

import java.util.Map;

public interface DataProviderResolver
{
	/**
	 * Gets a data provider lookup for an iPersist.
	 */
	public IDataProviderLookup getDataproviderLookup(IFoundSetManager fsm, IPersist context);

	/**
	 * Gets the dataprovider for the given table and dataProviderID.
	 * 
	 * @param table
	 * @param dataProviderID
	 */
	public IDataProvider getDataProviderForTable(Table table, String dataProviderID) throws RepositoryException;

	/**
	 * Gets the dataprovider for a given data provider id defined in globals.
	 */
	public IDataProvider getGlobalDataProvider(String dataprovideroruuid) throws RepositoryException;

	/**
	 * Gets all data providers available for a given table.
	 */
	public Map getAllDataProvidersForTable(Table table) throws RepositoryException;

}
