package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The records the user is editing; stopping the editing saves their changed values through the data server, one update a record.
 */
public class EditRecordList
{
	private final FoundSetManager fsm;
	private final List<IRecordInternal> editedRecords = new ArrayList<IRecordInternal>();

	EditRecordList(FoundSetManager fsm)
	{
		this.fsm = fsm;
	}

	public synchronized void startEditing(IRecordInternal record)
	{
		if (!editedRecords.contains(record)) editedRecords.add(record);
	}

	public synchronized boolean isEditing()
	{
		return !editedRecords.isEmpty();
	}

	public synchronized IRecordInternal[] getEditedRecords()
	{
		return editedRecords.toArray(new IRecordInternal[editedRecords.size()]);
	}

	/**
	 * Saves the edited records; those saved leave the list. Returns false when a save failed (that record stays in the list, edited).
	 */
	public synchronized boolean stopEditing(boolean javascriptStop)
	{
		boolean saved = true;
		// a record that comes in while the others are saved is saved too; each one once
		for (Iterator<IRecordInternal> it = new DistinctIterator<IRecordInternal>(this, editedRecords); it.hasNext();)
		{
			IRecordInternal record = it.next();
			try
			{
				ISQLStatement statement = createUpdate(record);
				if (statement != null)
				{
					Object[] results = fsm.getDataServer().performUpdates(fsm.getClientId(), new ISQLStatement[] { statement });
					if (results != null && results.length == 1 && results[0] instanceof Exception) throw (Exception)results[0];
				}
				record.stopEditing(true);
				it.remove();
			}
			catch (Exception e)
			{
				Debug.error(e);
				saved = false;
			}
		}
		return saved;
	}

	/**
	 * The update of the record's changed columns, its row found by the old values of the table's row identifying columns; null when nothing changed.
	 */
	private ISQLStatement createUpdate(IRecordInternal record) throws Exception
	{
		Object[] oldRow = record.getOldData();
		Object[] row = record.getRawData();
		if (oldRow == null) return null;
		FoundSet foundSet = record.getParentFoundSet();
		Table table = foundSet.getTable();
		Column[] columns = foundSet.getColumns();
		StringBuilder sql = new StringBuilder("update ").append(table.getSQLName()).append(" set ");
		List<Object> args = new ArrayList<Object>();
		for (int i = 0; i < columns.length; i++)
		{
			if (row[i] == null ? oldRow[i] != null : !row[i].equals(oldRow[i]))
			{
				if (!args.isEmpty()) sql.append(", ");
				sql.append(columns[i].getSQLName()).append(" = ?");
				// a cleared value is bound as a null of the column's type, as the query builder binds one
				args.add(row[i] == null ? ValueFactory.createNullValue(columns[i].getType()) : row[i]);
			}
		}
		if (args.isEmpty()) return null;
		List<Column> pkColumns = table.getRowIdentColumns();
		if (pkColumns.isEmpty()) throw new IllegalStateException("no row identifying column in " + table.getSQLName());
		Object[] pk = new Object[pkColumns.size()];
		for (int i = 0; i < pk.length; i++)
		{
			Column pkColumn = pkColumns.get(i);
			sql.append(i == 0 ? " where " : " and ").append(pkColumn.getSQLName()).append(" = ?");
			pk[i] = oldRow[foundSet.getColumnIndex(pkColumn.getDataProviderID())];
			args.add(pk[i]);
		}
		return fsm.getDataServer().createSQLStatement(FoundSet.UPDATE_ACTION, table.getServerName(), table.getSQLName(), pk, fsm.getTransactionID(), sql.toString(),
			args.toArray());
	}
}
