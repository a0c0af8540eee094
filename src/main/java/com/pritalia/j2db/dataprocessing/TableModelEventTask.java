/*
 * Runnable that replays one row change on a FoundSet: it calls the matching row handler for the
 * range firstRow to lastRow, then fires a table model event of the same type covering all columns.
 */
package com.pritalia.j2db.dataprocessing;

import javax.swing.event.TableModelEvent;

class TableModelEventTask implements Runnable
{
	final FoundSet model;
	final int type;
	final int firstRow;
	final int lastRow;

	TableModelEventTask(FoundSet model, int type, int firstRow, int lastRow)
	{
		this.model = model;
		this.type = type;
		this.firstRow = firstRow;
		this.lastRow = lastRow;
	}

	public void run()
	{
		// Only INSERT, DELETE and UPDATE are matched; any other type value makes run do nothing.
		if (type == TableModelEvent.INSERT)
		{
			model.handleRowsInserted(firstRow, lastRow);
			model.fireTableModelEvent(firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
		}
		if (type == TableModelEvent.DELETE)
		{
			model.handleRowsDeleted(firstRow, lastRow);
			model.fireTableModelEvent(firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
		}
		if (type == TableModelEvent.UPDATE)
		{
			model.handleRowsChanged(firstRow, lastRow);
			model.fireTableModelEvent(firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
		}
	}

}
