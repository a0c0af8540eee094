/*
 * Resolves data provider IDs for one form and its table: global providers first, then a
 * per-instance cache, then the table's providers via the solution, then the form's script
 * variables. Hits from the table or the form are cached under their ID; globals and misses are
 * not, so an unknown ID repeats both lookups on every call.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IDataProvider;
import com.pritalia.j2db.persistence.IDataProviderLookup;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class CachingDataProviderLookup implements IDataProviderLookup
{
	private Map<String, IDataProvider> dataProviderCache;
	private final Table table;
	private final Form form;
	final FlattenedSolution solution;

	CachingDataProviderLookup(FlattenedSolution flattenedSolution, Form thisForm, Table thisTable)
	{
		super();
		solution = flattenedSolution;
		this.dataProviderCache = null;
		this.form = thisForm;
		this.table = thisTable;
		// Synchronized so lookups from several threads can share one cache.
		dataProviderCache = Collections.synchronizedMap(new HashMap<String, IDataProvider>());
	}

	public IDataProvider getDataProvider(String dataProviderId) throws RepositoryException
	{
		if (dataProviderId == null) return null;
		// Globals are checked before the cache, so a global ID shadows any cached entry.
		IDataProvider dp = solution.getGlobalDataProvider(dataProviderId);

		if (dp == null)
		{
			dp = (dp = dataProviderCache.get(dataProviderId)) != null ? dp : null;
			if (dp != null)
			{
				return dp;
			}

			//form Table
			dp = solution.getDataProviderForTable(getTable(), dataProviderId);
			if (dp != null)
			{
				dataProviderCache.put(dataProviderId, dp);
				if (!ClientVersion.controlFlag) return dp;
			}

			dp = form.getScriptVariable(dataProviderId);
			if (dp != null)
			{
				dataProviderCache.put(dataProviderId, dp);
			}
		}
		return dp;

	}

	public Table getTable() throws RepositoryException
	{
		return table;
	}

}
