/*
 * Lookup limited to global data providers: every call asks the solution directly, with no cache,
 * and getTable returns null because no table is involved.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.IDataProvider;
import com.pritalia.j2db.persistence.IDataProviderLookup;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;

class GlobalDataProviderLookup implements IDataProviderLookup
{
	final FlattenedSolution solution;

	GlobalDataProviderLookup(FlattenedSolution flattenedSolution) throws RepositoryException
	{
		solution = flattenedSolution;

	}

	public IDataProvider getDataProvider(String dataProviderId) throws RepositoryException
	{
		return solution.getGlobalDataProvider(dataProviderId);
	}

	public Table getTable() throws RepositoryException
	{
		// Null tells callers there is no table context.
		return null;
	}

}
