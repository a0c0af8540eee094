package com.pritalia.j2db.property;

import com.pritalia.j2db.dataprocessing.SortColumn;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.IColumn;
import com.pritalia.j2db.persistence.Table;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for a list of sort columns.
 */
class SortColumnTableModel extends AbstractTableModel
{
	private static final String[] HEADER_TEXTS = { decode(""), decode("") };

	final String[] columnNames = {HEADER_TEXTS[0], HEADER_TEXTS[1]};

	private final List sortColumns;
	private Table table;

	SortColumnTableModel(List list) throws Exception
	{
		sortColumns = list;
	}

	/**
	 * Decodes a string constant stored in encoded form.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 38;
					break;
				case 1 :
					key = 25;
					break;
				case 2 :
					key = 44;
					break;
				case 3 :
					key = 119;
					break;
				default :
					key = 101;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public List getSortColumns()
	{
		return sortColumns;
	}

	public boolean addSortColumn(SortColumn sc)
	{
		// we check if a sort column already exists
		if (!sortColumns.contains(sc))
		{
			sortColumns.add(sc);
			fireTableRowsInserted(sortColumns.size() - 1, sortColumns.size() - 1);
			return true;
		}
		return false;
	}

	public void removeSortColumns(int[] ids)
	{
		Arrays.sort(ids);
		// now we delete the ids, we delete starting from the last
		// to avoid having to update the ids array to match the new rows.
		for (int i = ids.length - 1; i >= 0; i--)
		{
			sortColumns.remove(ids[i]);
			fireTableRowsDeleted(ids[i], ids[i]);
		}
	}

	public void moveSortColumnUp(int f)
	{
		if (f > 0)
		{
			Object sc = sortColumns.get(f - 1);
			sortColumns.remove(f - 1);
			sortColumns.add(f, sc);
		}

		fireTableDataChanged();
	}

	public void moveSortColumnDown(int f)
	{
		if (f >= 0 && f < sortColumns.size() - 1)
		{
			Object sc = sortColumns.get(f);
			sortColumns.remove(f);
			sortColumns.add(f + 1, sc);
		}

		fireTableDataChanged();
	}

	public Object getSortColumn(int row)
	{
		return sortColumns.get(row);
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public int getRowCount()
	{
		return sortColumns.size();
	}

	@Override
	public String getColumnName(int col)
	{
		return columnNames[col];
	}

	public Object getValueAt(int row, int col)
	{
		SortColumn sort = (SortColumn)sortColumns.get(row);

		switch (col)
		{
			case -1 :
				return sort;

			case 0 : // name
				String title = null;
				IColumn column = sort.getColumn();
				if (column instanceof Column)
				{
					title = ((Column)column).getTitle();
				}
				return (title == null) ? sort.getName() : title;

			case 1 : // Sort order
				return new Integer(sort.getSortOrder());
		}
		return null;
	}

	/*
	 * JTable uses this method to determine the default renderer/ editor for each cell.
	 */
	@Override
	public Class getColumnClass(int c)
	{
		switch (c)
		{
			case 0 : // name
				return String.class;
			case 1 : // sort order
				return Integer.class;
			default :
				return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		if (col == 0) return false;
		return true;
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		SortColumn sort = (SortColumn)sortColumns.get(row);

		switch (col)
		{
			case 0 : // name
				break;

			case 1 : // sort order
				sort.setSortOrder(((Integer)value).intValue());
				break;
		}
	}
}
