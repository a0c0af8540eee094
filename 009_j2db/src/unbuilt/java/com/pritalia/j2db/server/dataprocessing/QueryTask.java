/*
 * Runs one query job on a background thread. After an optional delay it picks a connection, then
 * hands the rows, column types, flags and time-zone pair to the owning registry's runQuery, and
 * logs any failure. Every input is fixed at construction, so an instance carries exactly one job.
 * An open supplied connection is reused; otherwise a new one is created from the server.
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
 * Helper class to run background query tasks.
 */
public class QueryTask implements Runnable
{
	final ClientProxyRegistry owner;
	private final DatabaseServer server;
	private final String taskName;
	private final Object[][] rows;
	private final ColumnType[] columnTypes;
	private final Connection connection;
	private final int flags;
	private final Pair<TimeZone, Boolean> timeZoneAndFlag;
	/**
	 * Wait before starting, in milliseconds; zero or a negative value skips the wait.
	 */
	private final int delayMillis;

	/**
	 * Placed between the task name and the query echo in the error log.
	 */
	private static final String SEPARATOR = decode("");

	QueryTask(ClientProxyRegistry owner, DatabaseServer server, String taskName, Object[][] rows, ColumnType[] columnTypes, Connection connection, int flags,
		Pair timeZoneAndFlag, int delayMillis)
	{
		this.owner = owner;
		this.server = server;
		this.taskName = taskName;
		this.rows = rows;
		this.columnTypes = columnTypes;
		this.connection = connection;
		this.flags = flags;
		this.timeZoneAndFlag = timeZoneAndFlag;
		this.delayMillis = delayMillis;
	}

	/**
	 * Decodes a string stored XOR-ed with a rotating five-character key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 56;
					break;
				case 1 :
					key = 88;
					break;
				case 2 :
					key = 22;
					break;
				case 3 :
					key = 34;
					break;
				default :
					key = 92;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void run()
	{
		// One-slot holder that runQuery receives, so the error log can describe the query even if
		// an exception interrupts it; the slot is null until set.
		Object[][] queryEcho = new Object[1][];
		// only a connection created here is closed afterwards
		TransactionConnection createdConnection = null;
		try
		{
			if (delayMillis > 0)
			{
				try
				{
					// An interrupted or failed sleep is swallowed, and the task then starts at
					// once.
					Thread.sleep(delayMillis);
				}
				catch (Exception e)
				{
					// ignore
				}
			}

			Connection c;
			// A supplied connection that is null or already closed falls back to a new one: for
			// example, connection null leads to server.createConnection().
			if (connection != null && !connection.isClosed())
			{
				c = connection;
			}
			else
			{
				createdConnection = server.createConnection();
				c = createdConnection;
			}

			owner.runQuery(server.getName(), taskName, rows, columnTypes, c, flags, timeZoneAndFlag, queryEcho);
		}
		catch (Exception e)
		{
			// Any exception from connection setup or the query ends here, so the thread logs it
			// and finishes instead of propagating it.
			Debug.error(taskName + SEPARATOR + owner.toLogString(queryEcho[0]), e);
		}
		finally
		{
			// Runs on both success and failure; when the supplied connection was reused,
			// createdConnection is still null here.
			Utils.closeConnection(createdConnection);
		}
	}

}
