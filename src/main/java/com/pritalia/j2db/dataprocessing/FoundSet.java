package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.gui.RecordSelectionModel;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The rows of a table that the client shows, loaded from the data server in their sort order, with one selected row. As a table model its
 * columns are the table's columns.
 */
public class FoundSet extends AbstractTableModel implements ISwingFoundSet, IFoundSet
{
	// the actions of the statements the server reports
	static final int DELETE_ACTION = 1;
	static final int UPDATE_ACTION = 3;

	private final FoundSetManager fsm;
	private final Table table;
	private final Column[] columns;
	private final List<Record> records = new ArrayList<Record>();
	// a selected row that is deleted leaves the selection on the nearest row
	private final RecordSelectionModel selectionModel = new RecordSelectionModel(this);
	private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private final DataAdapterList dataAdapterList = new DataAdapterList();

	public FoundSet(FoundSetManager fsm, Table table)
	{
		this.fsm = fsm;
		this.table = table;
		this.columns = table.getColumns().toArray(new Column[0]);
		fsm.addFoundSet(this);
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

	public Object getDataProviderValue(String dataProviderID)
	{
		IRecordInternal record = getSelectedRecord();
		return record == null ? null : record.getValue(dataProviderID);
	}

	public int getSelectedIndex()
	{
		return selectionModel.getMinSelectionIndex();
	}

	public void setSelectedIndex(int index)
	{
		selectionModel.setSelectionInterval(index, index);
	}

	/**
	 * This foundset has no prototype record: its controls show none while it has no rows.
	 */
	public IRecordInternal getPrototypeState()
	{
		return null;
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
		IDataSet set = fsm.performQuery(table, getSortedSelect(), getWhereArguments());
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
	 * The select of the rows, with the where clause and in the sort order.
	 */
	private String getSortedSelect()
	{
		StringBuilder sql = new StringBuilder(getSelect()).append(getWhereClause());
		for (int i = 0; i < sortColumns.size(); i++)
		{
			SortColumn sc = sortColumns.get(i);
			sql.append(i == 0 ? " order by " : ", ").append(sc.getColumn().getSQLName());
			if (sc.getSortOrder() == SortColumn.DESCENDING) sql.append(" desc");
		}
		return sql.toString();
	}

	private String getSelect()
	{
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0) sql.append(", ");
			sql.append(columns[i].getSQLName());
		}
		return sql.append(" from ").append(table.getSQLName()).toString();
	}

	/**
	 * The server reported a change of rows of this foundset's table (another client saved them; pks: their row identifying values): on the
	 * Swing thread, changed rows are read again and deleted ones leave; after an insert, or a change of the whole table, all rows are read again.
	 */
	public void notifyChange(final int action, final IDataSet pks)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			// the rows are looked up where they change
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					notifyChange(action, pks);
				}
			});
			return;
		}
		List<Column> pkColumns = table.getRowIdentColumns();
		boolean byRow = (action == DELETE_ACTION || action == UPDATE_ACTION) && pks != null && !pkColumns.isEmpty();
		for (int i = 0; byRow && i < pks.getRowCount(); i++)
		{
			byRow = !(pks.getRow(i)[0] instanceof ValueFactory.TableFlushValue);
		}
		if (!byRow)
		{
			SwingUtilities.invokeLater(new RefreshRunnable(this));
			return;
		}
		Set<String> keys = new HashSet<String>();
		for (int i = 0; i < pks.getRowCount(); i++)
		{
			keys.add(RowManager.createPKHashKey(pks.getRow(i)));
		}
		// deleted rows from the last one, so that the places of the others stay
		for (int row = records.size() - 1; row >= 0; row--)
		{
			if (keys.contains(RowManager.createPKHashKey(getPK(records.get(row).row, pkColumns))))
			{
				SwingUtilities.invokeLater(new TableModelEventTask(this, action == DELETE_ACTION ? TableModelEvent.DELETE : TableModelEvent.UPDATE, row, row));
			}
		}
	}

	private Object[] getPK(Object[] row, List<Column> pkColumns)
	{
		Object[] pk = new Object[pkColumns.size()];
		for (int i = 0; i < pk.length; i++)
		{
			pk[i] = row[getColumnIndex(pkColumns.get(i).getDataProviderID())];
		}
		return pk;
	}

	/**
	 * Reads all rows again; the selection stays on its index while there are rows enough.
	 */
	void updateRows()
	{
		int selected = getSelectedIndex();
		try
		{
			loadAllRecords();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		if (selected > 0 && selected < records.size()) setSelectedIndex(selected);
	}

	/**
	 * The rows from firstRow on are read again: the ones inserted there come in at their places.
	 */
	void handleRowsInserted(int firstRow, int lastRow)
	{
		try
		{
			IDataSet set = fsm.performQuery(table, getSortedSelect(), getWhereArguments());
			records.subList(Math.min(firstRow, records.size()), records.size()).clear();
			for (int r = records.size(); r < set.getRowCount(); r++)
			{
				records.add(new Record(set.getRow(r)));
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	void handleRowsDeleted(int firstRow, int lastRow)
	{
		records.subList(firstRow, Math.min(lastRow + 1, records.size())).clear();
	}

	/**
	 * The rows are read again from the server by their row identifying values; a row being edited here keeps its values.
	 */
	void handleRowsChanged(int firstRow, int lastRow)
	{
		List<Column> pkColumns = table.getRowIdentColumns();
		StringBuilder sql = new StringBuilder(getSelect());
		for (int i = 0; i < pkColumns.size(); i++)
		{
			sql.append(i == 0 ? " where " : " and ").append(pkColumns.get(i).getSQLName()).append(" = ?");
		}
		for (int r = firstRow; r <= lastRow && r < records.size(); r++)
		{
			Record record = records.get(r);
			if (record.isEditing()) continue;
			try
			{
				IDataSet set = fsm.performQuery(table, sql.toString(), getPK(record.row, pkColumns));
				if (set.getRowCount() == 1) System.arraycopy(set.getRow(0), 0, record.row, 0, record.row.length);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	public void fireTableModelEvent(int firstRow, int lastRow, int column, int type)
	{
		fireTableChanged(new TableModelEvent(this, firstRow, lastRow, column, type));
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
		// the records related to this one by relation name, once loaded (null: none)
		private final Map<String, IFoundSet> relatedFoundSets = Collections.synchronizedMap(new HashMap<String, IFoundSet>());
		private final Object relatedLoadLock = new Object();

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

		public IFoundSet getRelatedFoundSet(String relationName, List sortColumns)
		{
			synchronized (relatedLoadLock)
			{
				IFoundSet related = relatedFoundSets.get(relationName);
				if (related == null && !isRelatedFoundSetLoaded(relationName))
				{
					// loaded outside the lock of the map: the views ask meanwhile whether it is loaded
					related = RelatedFoundSet.createRelatedFoundSet(this, relationName, sortColumns);
					relatedFoundSets.put(relationName, related);
				}
				return related;
			}
		}

		public boolean isRelatedFoundSetLoaded(String relationName)
		{
			return relatedFoundSets.containsKey(relationName);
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
