/*
 * Writes one row of client statistics per call, with the current time in either the start or the
 * end column, plus an optional extra text. writeLog looks for a table in three places: the log
 * server's stats table, then a repository table on a named server, then a new table created on the
 * log server. It picks a row id from a sequence and inserts the id, local address, host name,
 * client count, message, timestamps, a hash of those values and the extra text. Failures are
 * logged and never thrown to the caller.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

/**
 *
 * Logs client stats to the database 
 */
class ClientStatsLogger
{
	final ClientManager owner;
	private final DataServerImpl serverContext;

	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	// Strings are stored xor-ed with a repeating five value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 83;
					break;
				case 1 :
					key = 90;
					break;
				case 2 :
					key = 19;
					break;
				case 3 :
					key = 77;
					break;
				default :
					key = 89;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	ClientStatsLogger(ClientManager owner, DataServerImpl serverContext)
	{
		this.owner = owner;
		this.serverContext = serverContext;
	}

	/**
	 *  log a message immediately with no endtime
	 * @param message
	 */
	public void log(String message)
	{
		writeLog(message, true, null);
	}

	/**
	 * Log a message immediately with an end time instead of a start time and an extra message
	 * @param message
	 * @param extra message
	 */
	public void log(String message, String extra)
	{
		writeLog(message, false, extra);
	}

	private void writeLog(String message, boolean isStart, String extra)
	{
		// Without a server context nothing can be looked up, so the call silently writes no row.
		if (serverContext == null)
		{
			return;
		}
		String ip = null;
		String hostname = null;
		try
		{
			// If the local host cannot be resolved, ip and hostname stay null and are bound as SQL
			// nulls.
			InetAddress a = InetAddress.getLocalHost();
			ip = a.getHostAddress();
			hostname = a.getHostName();
		}
		catch (UnknownHostException e)
		{
		}
		ITable table = null;
		DatabaseServer server = null;
		DatabaseServer logServerInternal = null;
		DatabaseServer logServer = (DatabaseServer)serverContext.getServerManager().getLogServer();
		if (logServer != null)
		{
			logServerInternal = logServer;
			try
			{
				table = logServerInternal.getClientStatsTable();
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		// The named server is needed even when the log server supplied the table: without it no
		// row is written, and it is the fallback source of the row id.
		server = (DatabaseServer)serverContext.getServerManager().getServer(STRINGS[5]);
		if (server == null)
		{
			// no server
			Debug.error(STRINGS[2]);
			return;
		}
		else if (table == null)
		{
			// Reached only when the log server gave no table; the named server then also supplies
			// the connection for the insert.
			logServerInternal = server;
			try
			{
				table = (logServerInternal).getRepositoryTable(STRINGS[0]);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		if (table == null)
		{
			// create
			synchronized (this)
			{
				logServerInternal = (DatabaseServer)serverContext.getServerManager().getLogServer();
				if (logServerInternal != null)
				{
					try
					{
						table = logServerInternal.createClientStatsTable();
					}
					catch (RepositoryException e)
					{
						Debug.error(e);
					}
				}
			}
			if (table == null)
			{
				Debug.error(STRINGS[1]);
				return;
			}
		}
		int seq = -1;
		// A sequence is drawn from the log server only when it is not the named server; otherwise,
		// or when that fails, seq stays -1 and the id comes from the named server below.
		if (table != null && logServerInternal != server)
		{
			try
			{
				Object _seq = (logServerInternal).getNextSequence(STRINGS[4], STRINGS[7]);
				if (_seq != null) seq = Utils.getAsInteger(_seq);
			}
			catch (RepositoryException re)
			{
				// can't get sequence
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
		}
		Connection c = null;
		PreparedStatement s = null;
		try
		{
			c = logServerInternal.getRawConnection();

			s = c.prepareStatement(STRINGS[8] + table.getName() + STRINGS[6]);
			int i = 1;

			int count = owner.countClientsForSolution(0);
			// Exactly one of the two timestamps is set; the other is bound as SQL null.
			Timestamp st = isStart ? new Timestamp(new Date().getTime()) : null;
			Timestamp et = isStart ? null : new Timestamp(new Date().getTime());

			int cid = seq >= 0 ? seq : Utils.getAsInteger(server.getNextSequence(STRINGS[4], STRINGS[7]));
			s.setInt(i++, cid);

			s.setString(i++, ip);

			s.setString(i++, hostname);

			s.setInt(i++, count);

			s.setString(i++, message);

			s.setTimestamp(i++, st);

			s.setTimestamp(i++, et);

			// A missing timestamp counts as 0 and a null ip or host as "null" in the hashed text,
			// e.g. a start row ends with its start millis followed by "0"; the extra text is not
			// hashed.
			String rowDAta = "" + cid + ip + hostname + count + message + (st != null ? st.getTime() : 0L) + (et != null ? et.getTime() : 0L);
			s.setString(i++, Utils.calculateMD5HashBase64(rowDAta));
			s.setString(i++, extra);
			s.executeUpdate();
		}
		catch (Exception ex)
		{
			// Any failure from connecting through the update ends here, so callers never see an
			// exception; the finally block still closes the statement and the connection.
			ClientManager.getLog().error(STRINGS[3], ex);
		}
		finally
		{
			s = (PreparedStatement)Utils.closeStatement(s);
			Utils.closeConnection(c);
		}
	}
}
