package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.query.ISQLSelect;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One query of a batch of queries sent to the data server in one call.
 */
public class QueryData implements Serializable
{
	private final ISQLSelect sqlSelect;
	private final ArrayList<TableFilter> filters;
	private final boolean distinctInMemory;
	private final int startRow;
	private final int rowsToRetrieve;
	private final int type;
	private final ITrackingSQLStatement trackingInfo;

	public QueryData(ISQLSelect sqlSelect, ArrayList<TableFilter> filters, boolean distinctInMemory, int startRow, int rowsToRetrieve, int type,
		ITrackingSQLStatement trackingInfo)
	{
		this.sqlSelect = sqlSelect;
		this.filters = filters;
		this.distinctInMemory = distinctInMemory;
		this.startRow = startRow;
		this.rowsToRetrieve = rowsToRetrieve;
		this.type = type;
		this.trackingInfo = trackingInfo;
	}

	/**
	 * Loads the class with the query classes, so that they are ready before the first batch is deserialized.
	 */
	public static void initialize()
	{
	}

	public ISQLSelect getSqlSelect()
	{
		return sqlSelect;
	}

	public ArrayList<TableFilter> getFilters()
	{
		return filters;
	}

	public boolean isDistinctInMemory()
	{
		return distinctInMemory;
	}

	public int getStartRow()
	{
		return startRow;
	}

	public int getRowsToRetrieve()
	{
		return rowsToRetrieve;
	}

	public int getType()
	{
		return type;
	}

	public ITrackingSQLStatement getTrackingInfo()
	{
		return trackingInfo;
	}
}
