package com.pritalia.j2db.dataprocessing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A light copy of a data set that is kept in the message queue of a client until it is sent; rows of several can be merged.
 */
public class ThinIDataSetCopy implements Serializable
{
	private final String[] columnNames;
	private final int[] columnTypes;
	private final List<Object[]> rows;

	public ThinIDataSetCopy(IDataSet set)
	{
		columnNames = set.getColumnNames();
		columnTypes = set.getColumnTypes();
		rows = new ArrayList<Object[]>(set.getRowCount());
		for (int i = 0; i < set.getRowCount(); i++)
		{
			rows.add(set.getRow(i));
		}
	}

	public String[] getColumnNames()
	{
		return columnNames;
	}

	public int[] getColumnTypes()
	{
		return columnTypes;
	}

	public List<Object[]> getRows()
	{
		return rows;
	}

	public BufferedDataSet toBufferedDataSet()
	{
		return new BufferedDataSet(columnNames, columnTypes, new ArrayList<Object[]>(rows), false);
	}
}
