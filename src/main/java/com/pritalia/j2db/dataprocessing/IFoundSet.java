package com.pritalia.j2db.dataprocessing;

/**
 * A set of records of a table, one of them selected.
 */
public interface IFoundSet
{
	/**
	 * The value of the data provider in the selected record, null without one.
	 */
	public Object getDataProviderValue(String dataProviderID);
}
