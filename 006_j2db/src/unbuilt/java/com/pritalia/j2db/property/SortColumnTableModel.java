/*
 * Exposes a list of SortColumn entries to a Swing table as two columns: a display name and an
 * integer sort order. The list is held, not copied, so changes made through add, remove and move
 * go straight into the caller's list and then notify the table. The static title array is filled
 * before any instance builds its column names.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.dataprocessing.SortColumn;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.IColumn;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class SortColumnTableModel extends AbstractTableModel
{
	private final List<SortColumn> sortColumns;
	/**
	 * Copied per instance from the static titles, which the static block fills when the class
	 * loads.
	 */
	final String[] columnNames = new String[] { 
		f_TbSrt_Titles[0], f_TbSrt_Titles[1]
	};
	private static final String[] f_TbSrt_Titles;



	static {
		String[] array = new String[2];
		array[0] = new String("".toCharArray()).intern();
		array[1] = new String("".toCharArray()).intern();
		f_TbSrt_Titles = array;
	}

	SortColumnTableModel(List<SortColumn> sortColumns)
		throws Exception
	{
		this.sortColumns = sortColumns;
	}

	public List<SortColumn> getSortColumns()
	{
		return sortColumns;
	}

	public boolean addSortColumn(SortColumn sortColumn)
	{
		// Duplicates are found with contains, so the SortColumn equality test decides what counts
		// as already present.
		if (!sortColumns.contains(sortColumn))
		{
			sortColumns.add(sortColumn);
			fireTableRowsInserted(sortColumns.size() - 1, sortColumns.size() - 1);
			return true;
		}
		return false;
	}

	public void removeSortColumns(int[] rowsIndexes)
	{
		boolean stop = PropertyEditorPanel.stopFlag;
		// Removing from the highest index down keeps the lower indexes valid. For rows {3,1}, the
		// sort gives {1,3}, so row 3 goes first, then row 1.
		Arrays.sort(rowsIndexes);
		for (int i = rowsIndexes.length - 1; i >= 0; i--)
		{
			sortColumns.remove(rowsIndexes[i]);
			fireTableRowsDeleted(sortColumns.size() - 1, sortColumns.size() - 1);
			// When stopFlag was set at entry, only the highest selected row is removed.
			if (stop)
				break;
		}
	}

	public void moveSortColumnUp(int index)
	{
		if (index > 0)
		{
			// Swaps the entry with the one above it. For [A,B,C] and index 2, B is taken out,
			// giving [A,C], then put at 2, giving [A,C,B].
			SortColumn sc = sortColumns.get(index - 1);
			sortColumns.remove(index - 1);
			sortColumns.add(index, sc);
		}
		fireTableDataChanged();
	}

	public void moveSortColumnDown(int index)
	{
		// For [A,B,C] and index 0, A moves to 1, giving [B,A,C]; the last row and negative indexes
		// leave the list unchanged.
		if (index >= 0 && index < sortColumns.size() - 1)
		{
			SortColumn sc = sortColumns.get(index);
			sortColumns.remove(index);
			sortColumns.add(index + 1, sc);
		}
		fireTableDataChanged();
	}

	public Object getSortColumnAt(int index)
	{
		return sortColumns.get(index);
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public int getRowCount()
	{
		return sortColumns.size();
	}

	public String getColumnName(int column)
	{

		return columnNames[column];
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		SortColumn sc = sortColumns.get(rowIndex);
		switch (columnIndex)
		{
			// Column -1 is not a visible column and gives callers the underlying SortColumn.
			case -1 :
				return sc;
			case 0 :
			{
				String columnName = null;
				IColumn column = sc.getColumn();
				// Prefers a Column's title and falls back to the SortColumn name when there is no
				// title.
				if (column instanceof Column) columnName = ((Column)column).getTitle();
				if (columnName == null) columnName = sc.getName();
				return columnName;
			}
			case 1 :
				return new Integer(sc.getSortOrder());
		}
		return null;
	}

	public Class<?> getColumnClass(int columnIndex)
	{

		switch (columnIndex)
		{
			case 0 :
				return String.class;
			case 1 :
				return Integer.class;
			default :
				return String.class;
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		if (columnIndex == 0) return false;
		return true;
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		SortColumn sc = sortColumns.get(rowIndex);
		switch (columnIndex)
		{
			case 0 :
				// Column 0 reaches the sort-order update only while stopFlag is set.
				if (PropertyEditorPanel.stopFlag)
					break;
				return;
			case 1 :
				break;
			default :
				return;
		}
		// Value must be an Integer, otherwise the cast throws.
		sc.setSortOrder(((Integer)value).intValue());
	}

}
