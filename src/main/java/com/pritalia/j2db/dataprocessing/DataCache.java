package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.DataSourceUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The client's cache of the tables it shows, by data source, and of the sort columns made on them; and its foundset cache: by table data source, the
 * foundsets made on that table while they are used, whose data the server can ask to flush (read again).
 */
public class DataCache
{
	// the step by which the flush of a data source the server asks to flush waits longer, and the longest wait (ms)
	static final int FLUSH_DELAY = 250;
	static final int MAX_FLUSH_DELAY = 5000;

	private final Map<String, Table> tables = new HashMap<String, Table>();
	final Map<String, RowManager> foundsetCache = new ConcurrentHashMap<String, RowManager>();
	// by data source, the timer of its flush (on the Swing thread)
	private final Map<String, Timer> flushTimers = new HashMap<String, Timer>();

	public synchronized void addTable(Table table)
	{
		tables.put(getDataSource(table), table);
	}

	public synchronized Table getTable(String dataSource)
	{
		return tables.get(dataSource);
	}

	public String getDataSource(Table table)
	{
		return table.getServerName() + '/' + table.getSQLName();
	}

	/**
	 * A sort column (ascending) on the column of the table that has the given data provider id, or null when the table has none.
	 */
	public SortColumn getSortColumn(Table table, String dataProviderID)
	{
		if (table == null || dataProviderID == null) return null;
		for (Column column : table.getColumns())
		{
			if (dataProviderID.equals(column.getDataProviderID())) return new SortColumn(column);
		}
		return null;
	}

	void addFoundSet(FoundSet foundSet)
	{
		Table table = foundSet.getTable();
		String source = DataSourceUtils.createDBTableDataSource(table.getServerName(), table.getSQLName());
		RowManager entry = foundsetCache.get(source);
		if (entry == null)
		{
			foundsetCache.putIfAbsent(source, new RowManager(source));
			entry = foundsetCache.get(source);
		}
		entry.addFoundSet(foundSet);
	}

	/**
	 * The server asks to flush the cached data of the table data source, or of all with null: on the Swing thread, all foundsets are read
	 * again at once, those of one data source once its flush timer ends.
	 */
	public void flushCachedDatabaseData(String dataSource)
	{
		SwingUtilities.invokeLater(new DataCacheRefreshTask(this, dataSource));
	}

	/**
	 * The flush of the key waits one step longer, up to the longest wait.
	 */
	void incFlushTimer(String key)
	{
		RowManager entry = foundsetCache.get(key);
		if (entry != null) entry.flushDelay = Math.min(entry.flushDelay + FLUSH_DELAY, MAX_FLUSH_DELAY);
	}

	/**
	 * Starts the flush timer of the data source again, with the wait of its entry.
	 */
	void updateFlushTimer(final String source)
	{
		Timer timer = flushTimers.get(source);
		if (timer == null)
		{
			timer = new Timer(FLUSH_DELAY, e -> flush(source));
			timer.setRepeats(false);
			flushTimers.put(source, timer);
		}
		RowManager entry = foundsetCache.get(source);
		timer.setInitialDelay(entry == null ? FLUSH_DELAY : Math.max(entry.flushDelay, FLUSH_DELAY));
		timer.restart();
	}

	/**
	 * Reads again the data of all entries asked for since their last flush; an entry no foundset uses any more leaves the cache.
	 */
	void flush()
	{
		for (Iterator<RowManager> it = foundsetCache.values().iterator(); it.hasNext();)
		{
			if (!it.next().flush()) it.remove();
		}
	}

	private void flush(String source)
	{
		flushTimers.remove(source);
		RowManager entry = foundsetCache.get(source);
		if (entry != null && !entry.flush()) foundsetCache.remove(source, entry);
	}
}
