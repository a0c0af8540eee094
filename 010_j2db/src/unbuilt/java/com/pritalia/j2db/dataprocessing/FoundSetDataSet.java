/*
 * Presents a found set as a data set whose columns are the table's columns minus the first one, so
 * index 0 of a row maps to table column 1. Rows are read from and written to the found set's
 * records, added with newRecord and removed with deleteRecord or deleteAll. The constructor
 * registers the instance as a found set listener, so each change clears the cached row count.
 * PritaliaException from the found set is logged through Debug and not rethrown, and adding or
 * removing columns is unsupported.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.IColumn;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;

import java.util.ArrayList;
import java.util.List;

class FoundSetDataSet implements IDataSet, IFoundSetEventListener
{
	private static final int[] KEY = { 91, 15, 56, 15, 110 };
	/**
	 * Index 0 is logged by addRow when it gets an index other than -1, index 1 is the removeColumn
	 * exception text and index 2 the addColumn one.
	 */
	private static final String[] MESSAGES;

	static
	{
		String[] encoded = { "", "", "" };
		MESSAGES = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			MESSAGES[i] = decode(encoded[i]);
		}
	}

	private final IFoundSet foundSet;
	private final String dataSource;
	/**
	 * Cached count; null means it is fetched again from the found set manager on the next
	 * getRowCount.
	 */
	private Integer rowCount = null;

	// decodes the obfuscated message strings
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] ^= KEY[i % 5];
		}
		return new String(chars).intern();
	}

	public FoundSetDataSet(IFoundSet foundSet, String dataSource)
	{
		this.foundSet = foundSet;
		this.dataSource = dataSource;
		foundSet.addFoundSetEventListener(this);
	}

	public IFoundSet getFoundSet()
	{
		return foundSet;
	}

	public String getDataSource()
	{
		return dataSource;
	}

	public void foundSetChanged(FoundSetEvent e)
	{
		rowCount = null;
	}

	public boolean addColumn(int index, String name)
	{
		throw new UnsupportedOperationException(MESSAGES[2]);
	}

	public void addRow(Object rowData[])
	{
		addRow(-1, rowData);
	}

	public void addRow(int index, Object rowData[])
	{
		// The index is not honored: the new record goes where newRecord puts it, and only a log
		// line notes the ignored index.
		if (index != -1)
		{
			Debug.log(MESSAGES[0]);
		}
		try
		{
			// newRecord returns the index of the created record, which setRow then fills.
			int i = foundSet.newRecord(false);
			setRow(i, rowData);
		}
		catch (PritaliaException e)
		{
			Debug.log(e);
		}
	}

	public void clearHadMoreRows()
	{
		// nothing
	}

	public int getColumnCount()
	{
		return foundSet.getTable().getColumnNames().length - 1; // without the hidden first column
	}

	public String[] getColumnNames()
	{
		// rows have a hidden first column, which is left out for users of this dataset
		String[] columnNames = foundSet.getTable().getColumnNames();
		String[] newcolumnNames = new String[columnNames.length - 1];
		System.arraycopy(columnNames, 1, newcolumnNames, 0, newcolumnNames.length);
		return newcolumnNames;
	}

	public Object[] getRow(int index)
	{
		// rows have a hidden first column, which is left out for users of this dataset
		Object[] rec = foundSet.getRecord(index).getRawData().getRawColumnData();
		Object[] newRecord = new Object[rec.length - 1];
		System.arraycopy(rec, 1, newRecord, 0, newRecord.length);
		return newRecord;
	}

	public int getRowCount()
	{
		if (rowCount == null)
		{
			rowCount = new Integer(foundSet.getFoundSetManager().getFoundSetCount(foundSet));
		}
		return rowCount.intValue();
	}

	public boolean hadMoreRows()
	{
		return false;
	}

	public boolean removeColumn(int index)
	{
		throw new UnsupportedOperationException(MESSAGES[1]);
	}

	public void removeRow(int index)
	{
		try
		{
			// -1 means delete every record of the found set.
			if (index == -1)
			{
				foundSet.deleteAll();
			}
			else
			{
				foundSet.deleteRecord(index);
			}
		}
		catch (PritaliaException e)
		{
			Debug.log(e);
		}
	}

	public void setRow(int rowIndex, Object rowData[])
	{
		IRecord record = foundSet.getRecord(rowIndex);
		String[] columnNames = foundSet.getTable().getColumnNames();
		// With table columns [hidden, a, b] and three values in rowData, c runs 0 and 1, setting a
		// and b; the third value is dropped.
		for (int c = 0; c < rowData.length && ((c + 1) < columnNames.length); c++)
		{
			record.setValue(columnNames[c + 1], rowData[c]);
		}
	}

	public void sort(int column, boolean direction)
	{
		Table ft = (Table)foundSet.getTable();
		// The data set column index is shifted by one to skip the hidden column; direction true
		// maps to sort order 0, false to 1.
		IColumn c = (IColumn)(ft.getColumns().toArray())[column + 1];
		SortColumn sort = new SortColumn(c);
		sort.setSortOrder(direction ? 0 : 1);
		List sortColunms = new ArrayList(1);
		sortColunms.add(sort);

		try
		{
			foundSet.sort(sortColunms, false);
		}
		catch (PritaliaException e)
		{
			Debug.log(e);
		}
	}
}
