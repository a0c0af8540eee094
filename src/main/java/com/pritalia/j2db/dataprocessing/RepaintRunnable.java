/*
 * Finishes a RelatedSetUpdater: it removes the cell's entry from the adapter, fires an update
 * event for that one row and column, and repaints the nearest enclosing RepaintContainer of the
 * table.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.RepaintContainer;

import java.awt.Container;

import javax.swing.event.TableModelEvent;

class RepaintRunnable implements Runnable
{
	final RelatedSetUpdater task;

	RepaintRunnable(RelatedSetUpdater task)
	{
		this.task = task;
	}

	public void run()
	{
		// The entry key is row, relation name and data provider joined by underscores, for example
		// 3_orders_total.
		CellAdapter._access$400(task.adapter).remove(
			RelatedSetUpdater._access$500(task) + "_" + RelatedSetUpdater._access$600(task) + "_" + RelatedSetUpdater._access$700(task)); //$NON-NLS-1$ //$NON-NLS-2$
		RelatedSetUpdater._access$900(task).fireTableModelEvent(RelatedSetUpdater._access$500(task), RelatedSetUpdater._access$500(task),
			RelatedSetUpdater._access$800(task), TableModelEvent.UPDATE);
		Container c = RelatedSetUpdater._access$1000(task).getParent();
		// Walks up the parents until a RepaintContainer is found; with none, no repaint happens.
		while (c != null && !(c instanceof RepaintContainer))
			c = c.getParent();
		if (c instanceof RepaintContainer) ((RepaintContainer)c).repaint();
	}
}
