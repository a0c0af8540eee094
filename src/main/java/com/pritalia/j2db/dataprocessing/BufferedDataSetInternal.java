package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.ColumnType;

import java.util.ArrayList;
import java.util.List;

/**
 * Server side helpers on buffered data sets that clients do not need.
 */
public class BufferedDataSetInternal
{
	private BufferedDataSetInternal()
	{
	}

	public static BufferedDataSet createBufferedDataSet(String[] columnNames, ColumnType[] columnTypes, List<Object[]> rows, boolean hadMoreRows)
	{
		BufferedDataSet set = new BufferedDataSet(columnNames, null, rows, hadMoreRows);
		set.columnTypeInfo = columnTypes;
		return set;
	}

	/**
	 * @return the column type info the set was created with, null when it has none
	 */
	public static ColumnType[] getColumnTypeInfo(IDataSet set)
	{
		if (set instanceof BufferedDataSet) return ((BufferedDataSet)set).columnTypeInfo;
		return null;
	}

	/**
	 * Converts the pk values of the rows to the types of the row ident columns of the table.
	 */
	public static IDataSet convertPksToRightType(IDataSet pks, Table table)
	{
		if (pks == null) return null;
		List<Column> pkColumns = table.getRowIdentColumns();
		List<Object[]> rows = new ArrayList<Object[]>(pks.getRowCount());
		for (int r = 0; r < pks.getRowCount(); r++)
		{
			Object[] row = pks.getRow(r);
			if (row != null && row.length == pkColumns.size())
			{
				Object[] newRow = new Object[row.length];
				for (int c = 0; c < row.length; c++)
				{
					Object value = row[c];
					newRow[c] = value instanceof ValueFactory.TableFlushValue ? value : pkColumns.get(c).getAsRightType(value);
				}
				row = newRow;
			}
			rows.add(row);
		}
		BufferedDataSet set = new BufferedDataSet(pks.getColumnNames(), pks.getColumnTypes(), rows, pks.hadMoreRows());
		set.columnTypeInfo = getColumnTypeInfo(pks);
		return set;
	}
}
