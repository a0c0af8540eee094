/*
 * On mouse release over the TableView, writes each column's current width and index back onto the
 * primary and secondary script objects of every column that implements IScriptBaseMethods, keeping
 * each object's cached height or y. Sizes are written only when _access$100 of the view is
 * non-null, and locations only when _access$200 is non-null. The view fields behind _access$102,
 * _access$202 and _access$402 are then cleared.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.CachedColumn;
import com.pritalia.j2db.ui.IScriptBaseMethods;
import com.pritalia.j2db.ui.ISupportCachedLocationAndSize;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ColumnCacheRestoreListener extends MouseAdapter
{
	final TableView view;

	ColumnCacheRestoreListener(TableView view)
	{
		this.view = view;
	}

	/**
	 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		int n = FlattenedSolution.controlFlag;
		if (TableView._access$100(view) != null || TableView._access$200(view) != null)
		{
			CachedColumn tc;
			IScriptBaseMethods col;
			int columnCount = view.getColumnCount();
			if (TableView._access$200(view) != null)
			{
				// When _access$200 of the view is set, the view is handed that value through
				// _access$300 before the columns are walked.
				TableView._access$300(view, TableView._access$200(view));
			}
			for (int i = 0; i < columnCount; i++)
			{
				// The cast assumes every column in the model is a CachedColumn; any other column
				// type throws ClassCastException here.
				tc = (CachedColumn)view.getColumnModel().getColumn(i);
				if (tc instanceof IScriptBaseMethods)
				{
					col = (IScriptBaseMethods)tc.getPrimaryMethods();
					IScriptBaseMethods secondary = (IScriptBaseMethods)tc.getSecondaryMethods();
					primary:
					if (col instanceof ISupportCachedLocationAndSize)
					{
						if (TableView._access$100(view) != null)
						{
							Dimension d = ((ISupportCachedLocationAndSize)col).getCachedSize();
							// Width comes from the table column and height from the cached size,
							// or 0 when none was cached; a column 120 wide with a cached size of
							// 120x18 gets js_setSize(120, 18).
							col.js_setSize(tc.getWidth(), (d != null ? d.height : 0));
							if (n == 0) break primary;
						}
						if (TableView._access$200(view) != null)
						{
							Point p = ((ISupportCachedLocationAndSize)col).getCachedLocation();
							// The column index becomes the x coordinate, so the first column gets
							// x 0 and the third gets x 2; y is kept from the cached location, or 0
							// when none exists.
							col.js_setLocation(i, (p != null ? p.y : 0));
						}
					}
					if (secondary instanceof ISupportCachedLocationAndSize)
					{
						if (TableView._access$100(view) != null)
						{
							Dimension d = ((ISupportCachedLocationAndSize)secondary).getCachedSize();
							secondary.js_setSize(tc.getWidth(), (d != null ? d.height : 0));
							if (n == 0) continue;
						}
						if (TableView._access$200(view) != null)
						{
							Point p = ((ISupportCachedLocationAndSize)secondary).getCachedLocation();
							secondary.js_setLocation(i, (p != null ? p.y : 0));
						}
					}
				}
				if (n != 0) break;
			}
		}
		// These fields are cleared even when neither was set, so each release leaves no pending
		// value for the next one.
		TableView._access$102(view, null);
		TableView._access$202(view, null);
		TableView._access$402(view, null);
	}
}
