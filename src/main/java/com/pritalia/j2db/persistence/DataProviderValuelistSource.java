package com.pritalia.j2db.persistence;

/**
 * Helper interface for valuelist providers that are connected to a table dataprovider/column.
 */
public interface DataProviderValuelistSource
{
	String getDataProviderID();

	int getValuelistID();
}
