/*
 * Keeps a result table in memory as a list of Object arrays, one per row, with optional column
 * names and SQL types. The column count comes from the names, else the types, else the first row.
 * Row methods check their index and append, ignore or clear instead of throwing. Inserting or
 * removing a column rewrites every row array and drops columnTypeInfo. Sorting reorders the shared
 * row list in place.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.query.ColumnType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The data set that holds its rows in memory.
 */
public class BufferedDataSet implements IDataSet
{
	private String[] columnNames;
	private int[] columnTypes;
	/**
	 * Package-visible so BufferedDataSetInternal can set it; getColumnTypes derives SQL types from
	 * it only while columnTypes is null, and any column change sets it to null because its indexes
	 * would no longer match.
	 */
	ColumnType[] columnTypeInfo;
	private List<Object[]> rows;
	private boolean hadMoreRows;

	public BufferedDataSet()
	{
		this(null, null, new ArrayList<Object[]>(), false);
	}

	public BufferedDataSet(String[] columnNames, List<Object[]> rows)
	{
		this(columnNames, null, rows, false);
	}

	public BufferedDataSet(String[] columnNames, List<Object[]> rows, boolean hadMoreRows)
	{
		this(columnNames, null, rows, hadMoreRows);
	}

	public BufferedDataSet(String[] columnNames, int[] columnTypes)
	{
		this(columnNames, columnTypes, new ArrayList<Object[]>(), false);
	}

	public BufferedDataSet(String[] columnNames, int[] columnTypes, List<Object[]> rows, boolean hadMoreRows)
	{
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		// A null row list is replaced by an empty one, so the other methods never have to check
		// rows for null.
		this.rows = rows == null ? new ArrayList<Object[]>() : rows;
		this.hadMoreRows = hadMoreRows;
	}

	/**
	 * Copy of the given data set with its own row list (the rows themselves are shared).
	 */
	public BufferedDataSet(IDataSet set)
	{
		this(set.getColumnNames(), set.getColumnTypes(), new ArrayList<Object[]>(set.getRowCount()), set.hadMoreRows());
		for (int i = 0; i < set.getRowCount(); i++)
		{
			rows.add(set.getRow(i));
		}
		if (set instanceof BufferedDataSet) columnTypeInfo = ((BufferedDataSet)set).columnTypeInfo;
	}

	public int getColumnCount()
	{
		// Names win, then types, then the first row: with no names or types and a first row of
		// length 3 the count is 3; with no rows it is 0.
		if (columnNames != null) return columnNames.length;
		if (columnTypes != null) return columnTypes.length;
		if (rows.size() > 0 && rows.get(0) != null) return rows.get(0).length;
		return 0;
	}

	public String[] getColumnNames()
	{
		return columnNames;
	}

	public int[] getColumnTypes()
	{
		if (columnTypes == null && columnTypeInfo != null)
		{
			int[] types = new int[columnTypeInfo.length];
			for (int i = 0; i < types.length; i++)
			{
				// A null entry becomes type 0; a new array is built on every call.
				types[i] = columnTypeInfo[i] == null ? 0 : columnTypeInfo[i].getSqlType();
			}
			return types;
		}
		return columnTypes;
	}

	public List<Object[]> getRows()
	{
		return rows;
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public Object[] getRow(int index)
	{
		// An index outside the list gives null instead of an IndexOutOfBoundsException.
		if (index < 0 || index >= rows.size()) return null;
		return rows.get(index);
	}

	public void setRow(int index, Object[] row)
	{
		// Index equal to the size appends; any other out-of-range index is ignored without error.
		if (index >= 0 && index < rows.size())
		{
			rows.set(index, row);
		}
		else if (index == rows.size())
		{
			rows.add(row);
		}
	}

	public void addRow(Object[] row)
	{
		rows.add(row);
	}

	public void addRow(int index, Object[] row)
	{
		// An out-of-range index appends at the end instead of throwing.
		if (index < 0 || index > rows.size())
		{
			rows.add(row);
		}
		else
		{
			rows.add(index, row);
		}
	}

	public void removeRow(int index)
	{
		// A negative index removes all rows.
		if (index < 0)
		{
			rows.clear();
		}
		else if (index < rows.size())
		{
			rows.remove(index);
		}
	}

	public boolean addColumn(int index, String columnName)
	{
		int count = getColumnCount();
		// An out-of-range index means append: with count 3 and index 7, pos is 3 and the new
		// column is last.
		int pos = index < 0 || index > count ? count : index;
		String[] names = new String[count + 1];
		if (columnNames != null)
		{
			// When there were no names, the new array holds null for every column but the new one.
			System.arraycopy(columnNames, 0, names, 0, pos);
			System.arraycopy(columnNames, pos, names, pos + 1, count - pos);
		}
		names[pos] = columnName;
		columnNames = names;
		if (columnTypes != null)
		{
			int[] types = new int[count + 1];
			System.arraycopy(columnTypes, 0, types, 0, pos);
			System.arraycopy(columnTypes, pos, types, pos + 1, count - pos);
			columnTypes = types;
		}
		columnTypeInfo = null;
		for (int i = 0; i < rows.size(); i++)
		{
			Object[] row = rows.get(i);
			Object[] newRow = new Object[count + 1];
			if (row != null)
			{
				// Short rows copy only what they have: a row of length 2 with pos 3 copies both
				// values, and the new row of length 4 gets null at 2 and 3.
				System.arraycopy(row, 0, newRow, 0, Math.min(pos, row.length));
				if (row.length > pos) System.arraycopy(row, pos, newRow, pos + 1, row.length - pos);
			}
			rows.set(i, newRow);
		}
		return true;
	}

	public boolean removeColumn(int index)
	{
		int count = getColumnCount();
		// Returns false only for an index outside the column count; otherwise true.
		if (index < 0 || index >= count) return false;
		if (columnNames != null)
		{
			String[] names = new String[count - 1];
			System.arraycopy(columnNames, 0, names, 0, index);
			System.arraycopy(columnNames, index + 1, names, index, count - index - 1);
			columnNames = names;
		}
		if (columnTypes != null)
		{
			int[] types = new int[count - 1];
			System.arraycopy(columnTypes, 0, types, 0, index);
			System.arraycopy(columnTypes, index + 1, types, index, count - index - 1);
			columnTypes = types;
		}
		columnTypeInfo = null;
		for (int i = 0; i < rows.size(); i++)
		{
			Object[] row = rows.get(i);
			// Rows too short to hold the column are left as they are.
			if (row == null || row.length <= index) continue;
			Object[] newRow = new Object[row.length - 1];
			System.arraycopy(row, 0, newRow, 0, index);
			System.arraycopy(row, index + 1, newRow, index, row.length - index - 1);
			rows.set(i, newRow);
		}
		return true;
	}

	public boolean hadMoreRows()
	{
		return hadMoreRows;
	}

	public void clearHadMoreRows()
	{
		hadMoreRows = false;
	}

	public void sort(final int column, final boolean ascending)
	{
		Collections.sort(rows, new Comparator<Object[]>()
		{
			public int compare(Object[] o1, Object[] o2)
			{
				// A missing row or a row shorter than the column counts as a null value.
				Object v1 = o1 == null || o1.length <= column ? null : o1[column];
				Object v2 = o2 == null || o2.length <= column ? null : o2[column];
				int result;
				// Nulls sort first; values of different classes are compared as strings, so
				// Integer 10 against Long 9 compares "10" with "9" and 10 comes first.
				if (v1 == v2) result = 0;
				else if (v1 == null) result = -1;
				else if (v2 == null) result = 1;
				else if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) result = ((Comparable<Object>)v1).compareTo(v2);
				else result = v1.toString().compareTo(v2.toString());
				// Descending negates the result, which also moves nulls last.
				return ascending ? result : -result;
			}
		});
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("BufferedDataSet[rows=").append(rows.size()).append(", columns=").append(getColumnCount()).append(']'); //$NON-NLS-1$
		return sb.toString();
	}
}
