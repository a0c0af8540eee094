/*
 * Removes the adapter column from the table's column model when the watched component is hidden.
 * When the component is shown again, the column is appended and then moved back among the visible
 * columns, so that it sits after every column whose model index is lower.
 */
package com.pritalia.j2db.dataprocessing;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Restore columns in order after showing column.
 */
class ColumnVisibilityListener implements ComponentListener
{
	final JTable table;
	final int columnIndex;
	final CellAdapter adapter;

	ColumnVisibilityListener(CellAdapter adapter, JTable table, int columnIndex)
	{
		this.adapter = adapter;
		this.table = table;
		this.columnIndex = columnIndex;
	}

	public void componentHidden(ComponentEvent e)
	{
		table.getColumnModel().removeColumn(adapter);
	}

	public void componentShown(ComponentEvent e)
	{
		int oldcount = table.getColumnModel().getColumnCount();
		table.getColumnModel().addColumn(adapter);
		// The count includes the column just appended only if its model index is below
		// columnIndex. Example: visible model indices 0, 2 and 5 with columnIndex 3 give a count
		// of 2.
		int count = countColumnsBefore(table.getColumnModel().getColumns(), columnIndex);
		// If no visible column has a higher model index, the count equals oldcount and the
		// appended column is already in place.
		if (count < oldcount)
		{
			table.getColumnModel().moveColumn(oldcount, count);
		}
	}

	private int countColumnsBefore(Enumeration<TableColumn> columns, int modelIndex)
	{
		int count = 0;
		while (columns.hasMoreElements())
		{
			TableColumn column = columns.nextElement();
			if (column.getModelIndex() < modelIndex)
				count++;
		}
		return count;
	}

	/*
	 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
	 */
	public void componentMoved(ComponentEvent e)
	{
	}

	/*
	 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
	 */
	public void componentResized(ComponentEvent e)
	{
	}
}
