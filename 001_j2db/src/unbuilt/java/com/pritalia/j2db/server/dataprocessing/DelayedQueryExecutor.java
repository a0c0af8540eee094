/*
 * Runs one SQL statement on a worker thread after an optional pause. The constructor only stores
 * the statement, argument rows, types, fetch size, time zone pair, connection and client id. run()
 * sleeps, picks a connection and passes everything, together with the table's name, to
 * ClientIds._access$9. Exceptions are logged with the SQL text and are not rethrown.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.base.query.TypeInfo;
import com.pritalia.j2db.server.persistence.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.util.TimeZone;

public class DelayedQueryExecutor
	implements Runnable
{
	final ClientIds context;
	private final DatabaseServer table;
	private final String sql;
	private final Object[][] args;
	private final TypeInfo[] types;
	private final int fetchSize;
	private final Pair<TimeZone, Boolean> zoneInfo;
	private final Connection connection;
	private final int delayMillis;
	private final String clientId;

	/**
	 * @param table
	 * @param sql
	 * @param args
	 */
	DelayedQueryExecutor(ClientIds context, DatabaseServer table, String sql, Object[][] args, TypeInfo[] types, Connection connection, int fetchSize,
		Pair<TimeZone, Boolean> zoneInfo, int delayMillis, String clientId)
	{
		this.context = context;
		this.table = table;
		this.sql = sql;
		this.args = args;
		this.types = types;
		this.connection = connection;
		this.fetchSize = fetchSize;
		this.zoneInfo = zoneInfo;
		this.delayMillis = delayMillis;
        this.clientId = clientId;
	}

	@Override
	public void run()
	{
		// One-slot holder passed to the execution call, so a value that call places in slot 0 can
		// still be read in the catch block for the log message; if nothing was placed there, it
		// stays null.
		Object[][] logInfo = new Object[1][];
		// Holds a connection only when one is fetched from the server, so the finally block closes
		// that one and leaves a caller's connection open.
		Connection originalTableName = null;
		Connection conn = null;
		try
		{
			if (delayMillis>0)
			{
				try
				{
					// sleep for given time before executing the query
					Thread.sleep(delayMillis);
				}
				catch (Exception e)
				{
				}
			}

			try
			{
				// The supplied connection is reused only when it is non-null and still open.
				conn = (connection != null && !connection.isClosed()) ? connection : (originalTableName = table.getConnection());
			}
			catch (Exception e)
			{
				throw unwrap(e);
			}

			ClientIds._access$9(context, clientId, table.getName(), sql, args, types, conn, fetchSize, zoneInfo, logInfo);
		}
		catch (Exception e)
		{

			Debug.error("" + sql + logMessageText + ClientIds._access$10(logInfo[0]), e);
		}
		finally
		{
			Utils.closeConnection(originalTableName);
		}
	}

	private static final String logMessageText;

	static
	{
		// decode the obfuscated log message text
		char[] arr = "".toCharArray();
		for (int i = 0; i < arr.length; i++)
		{
			int mask;
			switch (i % 7)
			{
				case 0 :
					mask = 115;
					break;
				case 1 :
					mask = 76;
					break;
				case 2 :
					mask = 118;
					break;
				case 3 :
					mask = 6;
					break;
				case 4 :
					mask = 120;
					break;
				case 5 :
					mask = 17;
					break;
				default :
					mask = 8;
					break;
			}
			arr[i] = (char)(arr[i] ^ (127 ^ mask));
		}
		logMessageText = new String(arr).intern();
	}

	private static Exception unwrap(Exception e)
	{
		return e;
	}

}
