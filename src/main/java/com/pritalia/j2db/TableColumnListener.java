/*
 * Keeps the scriptable components behind a table's columns in step with the column model. Each
 * column is a CellAdapter with an editor and a renderer. Those that cache location and size get
 * their width resynced when margins change, and their x set to the column index on moves. Each
 * keeps its cached height or y, or 0 when nothing is cached. Added, removed and selection events
 * are ignored.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.CellAdapter;
import com.pritalia.j2db.ui.IScriptBaseMethods;
import com.pritalia.j2db.ui.ISupportCachedLocationAndSize;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

class TableColumnListener implements TableColumnModelListener
{
	final TableView table;

	TableColumnListener(TableView table)
	{
		this.table = table;
	}

	public void columnAdded(TableColumnModelEvent e)
	{
	}

	public void columnMarginChanged(ChangeEvent e)
	{
		// With a header, only the column being resized is updated; without one, every column is
		// resynced.
		int c = table.getColumnCount();
		if (table.getTableHeader() != null)
		{
			CellAdapter ca = (CellAdapter)table.getTableHeader().getResizingColumn();
			// JTableHeader reports null when no column is being resized by the user, and then
			// nothing is updated.
			if (ca == null) return;
			IScriptBaseMethods topIds = (IScriptBaseMethods)ca.getEditor();
			IScriptBaseMethods botIds = (IScriptBaseMethods)ca.getRenderer();
			if (topIds instanceof ISupportCachedLocationAndSize)
			{
				Dimension realSize = ((ISupportCachedLocationAndSize)topIds).getCachedSize();
				// Width follows the column and height comes from the cache; for example, a column
				// now 120 wide with cached height 20 yields js_setSize(120, 20).
				topIds.js_setSize(ca.getWidth(), realSize != null ? realSize.height : 0);
			}
			if (botIds instanceof ISupportCachedLocationAndSize)
			{
				Dimension realSize = ((ISupportCachedLocationAndSize)botIds).getCachedSize();
				botIds.js_setSize(ca.getWidth(), realSize != null ? realSize.height : 0);
			}
		}
		else
		{
			for (int i = 0; i < c; i++)
			{
				CellAdapter ca = (CellAdapter)table.getColumnModel().getColumn(i);
				IScriptBaseMethods topIds = (IScriptBaseMethods)ca.getEditor();
				IScriptBaseMethods botIds = (IScriptBaseMethods)ca.getRenderer();
				if (topIds instanceof ISupportCachedLocationAndSize) topIds.js_setSize(ca.getWidth(),
					((ISupportCachedLocationAndSize)topIds).getCachedSize() != null ? ((ISupportCachedLocationAndSize)topIds).getCachedSize().height : 0);
				if (botIds instanceof ISupportCachedLocationAndSize) botIds.js_setSize(ca.getWidth(),
					((ISupportCachedLocationAndSize)botIds).getCachedSize() != null ? ((ISupportCachedLocationAndSize)botIds).getCachedSize().height : 0);
			}
		}
	}

	public void columnMoved(TableColumnModelEvent e)
	{
		// Swing fires moves to the same index repeatedly during a drag; they change nothing and
		// are skipped.
		if (e.getFromIndex() == e.getToIndex()) return;
		int c = table.getColumnCount();
		// Without a header, moves are not synced at all.
		if (table.getTableHeader() != null)
		{
			CellAdapter ca = (CellAdapter)table.getTableHeader().getDraggedColumn();
			// The dragged column only gates the update; the variable is then reused for every
			// column.
			if (ca == null) return;

			for (int i = 0; i < c; i++)
			{
				ca = (CellAdapter)table.getColumnModel().getColumn(i);
				IScriptBaseMethods topIds = (IScriptBaseMethods)ca.getEditor();
				IScriptBaseMethods botIds = (IScriptBaseMethods)ca.getRenderer();

				if (topIds instanceof ISupportCachedLocationAndSize)
				{
					Point realLocation = ((ISupportCachedLocationAndSize)topIds).getCachedLocation();
					// x is set to the column index i, not a pixel position; for example, the third
					// column gets x 2 and keeps its cached y.
					topIds.js_setLocation(i, realLocation != null ? realLocation.y : 0);
				}
				if (botIds instanceof ISupportCachedLocationAndSize)
				{
					Point realLocation = ((ISupportCachedLocationAndSize)botIds).getCachedLocation();
					botIds.js_setLocation(i, realLocation != null ? realLocation.y : 0);
				}
			}
		}
	}

	public void columnRemoved(TableColumnModelEvent e)
	{
	}

	public void columnSelectionChanged(ListSelectionEvent e)
	{
	}
}
