/*
 * Loads the related found set behind one table cell and then schedules a repaint of that cell. run
 * fetches the record at row, loads the related found set with the given sort columns, reads the
 * data provider value from it, and queues a RepaintRunnable through application.invokeLater. The
 * static accessors let RepaintRunnable read the row, column, relation name, data provider, found
 * set and table.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.IApplication;

import java.util.List;

import javax.swing.JTable;

class RelatedSetUpdater implements Runnable
{
	final CellAdapter adapter;

	private final IApplication application;
	private final ISwingFoundSet foundSet;
	private final int row;
	private final int column;
	private final String relationName;
	private final List<SortColumn> sortColumns;
	private final String dataProvider;
	private final JTable table;

	RelatedSetUpdater(CellAdapter adapter, IApplication application, JTable table, ISwingFoundSet foundSet, int row, int column, String relationName,
		List sortColumns, String dataProvider)
	{
		this.adapter = adapter;
		this.application = application;
		this.foundSet = foundSet;
		this.row = row;
		this.column = column;
		this.relationName = relationName;
		this.sortColumns = sortColumns;
		this.dataProvider = dataProvider;
		this.table = table;
	}

	public void run()
	{
		IRecord rec = foundSet.getRecord(row);
		// When no record exists at row, no repaint is queued.
		if (rec != null)
		{
			IFoundSet rf = rec.getRelatedFoundSet(relationName, sortColumns);
			// The returned value is discarded; the call is made only when both the related set and
			// a data provider exist.
			if (rf != null && dataProvider != null) rf.getDataProviderValue(dataProvider);
			application.invokeLater(new RepaintRunnable(this));
		}
	}

	static int _access$500(RelatedSetUpdater updater)
	{
		return updater.row;
	}

	static String _access$600(RelatedSetUpdater updater)
	{
		return updater.relationName;
	}

	static String _access$700(RelatedSetUpdater updater)
	{
		return updater.dataProvider;
	}

	static int _access$800(RelatedSetUpdater updater)
	{
		return updater.column;
	}

	static ISwingFoundSet _access$900(RelatedSetUpdater updater)
	{
		return updater.foundSet;
	}

	static JTable _access$1000(RelatedSetUpdater updater)
	{
		return updater.table;
	}
}
