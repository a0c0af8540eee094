package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.PritaliaException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The rows of a table that the client shows, loaded from the data server in their sort order, with one selected row. As a table model its
 * columns are the table's columns.
 */
public class FoundSet extends AbstractTableModel
{
	private final FoundSetManager fsm;
	private final Table table;
	private final Column[] columns;
	private final List<Record> records = new ArrayList<Record>();
	private final DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
	private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private final DataAdapterList dataAdapterList = new DataAdapterList();

	public FoundSet(FoundSetManager fsm, Table table)
	{
		this.fsm = fsm;
		this.table = table;
		this.columns = table.getColumns().toArray(new Column[0]);
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectionModel.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting()) showSelectedRecord();
			}
		});
	}

	/**
	 * Binds the control to this foundset: it shows its data provider of the selected record, and the values committed in it go to that record.
	 */
	public void addDisplay(IDisplayData display)
	{
		dataAdapterList.addDisplay(display);
	}

	void showSelectedRecord()
	{
		dataAdapterList.setRecord(getSelectedRecord(), true);
	}

	public FoundSetManager getFoundSetManager()
	{
		return fsm;
	}

	public Table getTable()
	{
		return table;
	}

	public List<SortColumn> getSortColumns()
	{
		return sortColumns;
	}

	public ListSelectionModel getSelectionModel()
	{
		return selectionModel;
	}

	public int getSize()
	{
		return records.size();
	}

	public IRecordInternal getRecord(int row)
	{
		return row >= 0 && row < records.size() ? records.get(row) : null;
	}

	/**
	 * Sets the value in the selected record; returns the value it replaced (null without a selected record).
	 */
	public Object setDataProviderValue(String dataProviderID, Object value)
	{
		IRecordInternal record = getSelectedRecord();
		return record == null ? null : record.setValue(dataProviderID, value);
	}

	public int getSelectedIndex()
	{
		return selectionModel.getMinSelectionIndex();
	}

	public void setSelectedIndex(int index)
	{
		selectionModel.setSelectionInterval(index, index);
	}

	public IRecordInternal getSelectedRecord()
	{
		return getRecord(getSelectedIndex());
	}

	int getColumnIndex(String dataProviderID)
	{
		for (int i = 0; i < columns.length; i++)
		{
			if (columns[i].getDataProviderID().equals(dataProviderID)) return i;
		}
		return -1;
	}

	Column[] getColumns()
	{
		return columns;
	}

	/**
	 * The where clause (with its leading space) that limits the rows, its values as parameters; none for a plain foundset.
	 */
	protected String getWhereClause()
	{
		return "";
	}

	protected Object[] getWhereArguments()
	{
		return null;
	}

	/**
	 * Loads the rows again from the data server, in the sort order; the selection goes to the first row.
	 */
	public void loadAllRecords() throws PritaliaException, RemoteException
	{
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0) sql.append(", ");
			sql.append(columns[i].getSQLName());
		}
		sql.append(" from ").append(table.getSQLName()).append(getWhereClause());
		for (int i = 0; i < sortColumns.size(); i++)
		{
			SortColumn sc = sortColumns.get(i);
			sql.append(i == 0 ? " order by " : ", ").append(sc.getColumn().getSQLName());
			if (sc.getSortOrder() == SortColumn.DESCENDING) sql.append(" desc");
		}
		IDataSet set = fsm.performQuery(table, sql.toString(), getWhereArguments());
		records.clear();
		for (int r = 0; r < set.getRowCount(); r++)
		{
			records.add(new Record(set.getRow(r)));
		}
		fireTableDataChanged();
		if (records.size() > 0) setSelectedIndex(0);
		else selectionModel.clearSelection();
		// the rows are new: the controls show the new selected record even when the selected index stayed
		showSelectedRecord();
	}

	/**
	 * Sorts on the given sort columns: the rows are loaded again in that order.
	 */
	public void sort(List sortColumnList, boolean defer) throws PritaliaException, RemoteException
	{
		sortColumns = new ArrayList<SortColumn>(sortColumnList);
		if (!defer) loadAllRecords();
	}

	public int getRowCount()
	{
		return records.size();
	}

	public int getColumnCount()
	{
		return columns.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return columns[column].getDataProviderID();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return records.get(rowIndex).getRawData()[columnIndex];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return true;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		records.get(rowIndex).setValue(columns[columnIndex].getDataProviderID(), value);
	}

	/**
	 * A row of this foundset; a changed value puts it in the edit record list until that saves it.
	 */
	class Record implements IRecordInternal
	{
		private final Object[] row;
		private Object[] oldRow;

		Record(Object[] row)
		{
			this.row = row;
		}

		public FoundSet getParentFoundSet()
		{
			return FoundSet.this;
		}

		public Object[] getRawData()
		{
			return row;
		}

		public Object[] getOldData()
		{
			return oldRow;
		}

		public Object getValue(String dataProviderID)
		{
			int index = getColumnIndex(dataProviderID);
			return index < 0 ? null : row[index];
		}

		public Object setValue(String dataProviderID, Object value)
		{
			int index = getColumnIndex(dataProviderID);
			if (index < 0) return null;
			Object old = row[index];
			Object converted = columns[index].getAsRightType(value);
			if (old == null ? converted == null : old.equals(converted)) return old;
			if (!startEditing()) return old;
			row[index] = converted;
			int rowIndex = records.indexOf(this);
			if (rowIndex >= 0) fireTableRowsUpdated(rowIndex, rowIndex);
			return old;
		}

		public boolean startEditing()
		{
			if (oldRow == null)
			{
				oldRow = row.clone();
				fsm.getEditRecordList().startEditing(this);
			}
			return true;
		}

		public boolean isEditing()
		{
			return oldRow != null;
		}

		public void stopEditing(boolean keepValues)
		{
			if (oldRow != null && !keepValues) System.arraycopy(oldRow, 0, row, 0, row.length);
			oldRow = null;
		}

		@Override
		public String toString()
		{
			return Arrays.toString(row);
		}
	}
}
