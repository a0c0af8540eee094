/*
 * Runs one non-select statement on its own thread, optionally after a delay. All inputs are
 * captured at construction. run waits, uses the caller's connection if it is open, otherwise
 * borrows a transaction connection from the database server, and then calls
 * DataServerImpl.runNonSelectQuery, which fills a one-slot result holder. On failure it logs the
 * statement with a debug rendering of that slot, and only a borrowed connection is closed at the
 * end.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.util.TimeZone;

/**
 * Task to perform this update or query in a separate thread.
 */
public class QueryTask implements Runnable
{
	/**
	 * Package-private; handed to the static runner and to debugStringOf.
	 */
	final DataServerImpl processor;
	private final DatabaseServer source;
	private final String name;
	private final Object[][] rows;
	private final ColumnType[] columnTypes;
	private final Connection connection;
	private final int rowLimit;
	/**
	 * Passed through unchanged to runNonSelectQuery.
	 */
	private final Pair<TimeZone, Boolean> timeZoneInfo;
	/**
	 * Milliseconds to wait before running; zero or less skips the wait.
	 */
	private final int delay;
	private final String dataSourceId;

	QueryTask(DataServerImpl processor, DatabaseServer source, String sql, Object[][] args, ColumnType[] columnTypes, Connection connection, int rowLimit,
		Pair timeZoneInfo, int delay, String dataSourceId)
	{
		this.processor = processor;
		this.source = source;
		this.name = sql;
		this.rows = args;
		this.columnTypes = columnTypes;
		this.connection = connection;
		this.rowLimit = rowLimit;
		this.timeZoneInfo = timeZoneInfo;
		this.delay = delay;
		this.dataSourceId = dataSourceId;
	}

	@Override
	public void run()
	{
		// The runner writes into this slot, so the catch block can log whatever it stored before
		// failing.
		Object[][] result = new Object[1][];
		// Assigned only when a connection is borrowed, so the finally step never closes the
		// caller's connection.
		TransactionConnection con = null;
		try
		{
			if (delay > 0)
			{
				try
				{
					// An interrupted sleep is ignored and the task proceeds at once.
					Thread.sleep(delay);
				}
				catch (Exception e)
				{
				}
			}

			Connection currentCon;
			// A null or already-closed caller connection falls back to a new transaction
			// connection.
			if (connection == null || connection.isClosed())
			{
				con = source.getTransactionConnection();
				currentCon = con;
			}
			else
			{
				currentCon = connection;
			}

			DataServerImpl.runNonSelectQuery(processor, dataSourceId, source.getName(), name, rows, columnTypes, currentCon, rowLimit, timeZoneInfo, result);
		}
		catch (Exception ex)
		{
			// The log text is the statement, then the label, then the debug form of the result
			// slot.
			Debug.error(name + label + DataServerImpl.debugStringOf(processor, result[0]), ex);
		}
		finally
		{
			Utils.closeConnection(con);
		}
	}

	private static final String label = decode("");

	// XOR-decodes an obfuscated message string
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Uses the same five-position key cycle as the other helper, but with different key
			// values.
			switch (i % 5)
			{
				case 0 :
					key = 24;
					break;
				case 1 :
					key = 40;
					break;
				case 2 :
					key = 68;
					break;
				case 3 :
					key = 108;
					break;
				default :
					key = 110;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
