package com.pritalia.j2db.dataprocessing;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * An inner component listener resposible for add the column to the table columnmodel when the column
 * is set to visible
 *
 */
class ColumnVisibilityListener implements ComponentListener
{
	final JTable table;
	final int modelIndex;
	final CachedColumn column;

	ColumnVisibilityListener(CachedColumn column, JTable table, int modelIndex)
	{
		this.column = column;
		this.table = table;
		this.modelIndex = modelIndex;
	}

	/*
	 * @see java.awt.event.ComponentListener#componentShown(ComponentEvent)
	 */
	public void componentShown(ComponentEvent e)
	{
		int cols = table.getColumnModel().getColumnCount();
		table.getColumnModel().addColumn(column);

		// insert the column at the correct index (added columns always go to the end)
		int idx = countColumnsBefore(table.getColumnModel().getColumns(), modelIndex);
		if (idx < cols)
		{
			table.getColumnModel().moveColumn(cols, idx);
		}
	}

	/**
	 * Counts the columns whose model index is lower than the given index.
	 *
	 * @param columns
	 */
	private int countColumnsBefore(Enumeration<TableColumn> columns, int index)
	{
		int count = 0;
		while (columns.hasMoreElements())
		{
			if (((TableColumn)columns.nextElement()).getModelIndex() < index)
			{
				count++;
			}
		}
		return count;
	}

	/*
	 * @see java.awt.event.ComponentListener#componentResized(ComponentEvent)
	 */
	public void componentResized(ComponentEvent e)
	{
	}

	/*
	 * @see java.awt.event.ComponentListener#componentMoved(ComponentEvent)
	 */
	public void componentMoved(ComponentEvent e)
	{
	}

	/*
	 * @see java.awt.event.ComponentListener#componentHidden(ComponentEvent)
	 */
	public void componentHidden(ComponentEvent e)
	{
		table.getColumnModel().removeColumn(column);
	}
}
