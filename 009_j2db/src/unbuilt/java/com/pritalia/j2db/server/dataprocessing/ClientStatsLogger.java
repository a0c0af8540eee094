/*
 * Writes one row per client event into a client statistics table over JDBC, and never throws to
 * the caller. insertLog finds the table in up to three places: the log server's own table, then a
 * repository table on a named database server, and finally a table it creates on the log server.
 * It then picks a row id, either from a sequence when writing to a separate log server or from the
 * repository otherwise. Next it binds the host address and name, a client count, the event, one
 * timestamp, a hash of those values and the details. Any failure is logged and the method returns.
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

class ClientStatsLogger
{

	/**
	 * May be null, in which case insertLog returns at once and nothing is logged.
	 */
	private final ClientProxyRegistry serverManager;
	final ClientManager owner;

	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	ClientStatsLogger(ClientManager clientManager, ClientProxyRegistry serverManager)
	{
		this.owner = clientManager;
		this.serverManager = serverManager;
	}

	// xor decoding of the stored texts
	private static String decode(String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 71;
					break;
				case 1 :
					key = 48;
					break;
				case 2 :
					key = 16;
					break;
				case 3 :
					key = 3;
					break;
				default :
					key = 99;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	/**
	 * Records the event with a start time of now and no end time.
	 */
	public void logEvent(String event)
	{
		insertLog(event, true, null);
	}

	/**
	 * Records the event with an end time of now and no start time, plus the given details.
	 */
	public void logEventWithDetails(String event, String details)
	{
		insertLog(event, false, details);
	}


	private void insertLog(String event, boolean startTimeNow, String details)
	{
		// With no registry there is no server to write to, so the event is dropped silently.
		if (serverManager == null) return;
		String ip = null;
		String servername = null;
		try
		{
			// If the local host cannot be resolved, ip and servername stay null and are bound as
			// SQL nulls below.
			InetAddress adres = InetAddress.getLocalHost();
			ip = adres.getHostAddress();
			servername = adres.getHostName();
		}
		catch (UnknownHostException e)
		{
			//ignore, null
		}

		ITable clientStatsTable = null;
		DatabaseServer logServer = (DatabaseServer) serverManager.getServerManager().getLogServer();
		if (logServer != null)
		{
			try
			{
				clientStatsTable = logServer.getClientStatsTable();
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		final DatabaseServer dbServer = (DatabaseServer) serverManager.getServerManager().getServer(STRINGS[5]);
		if (dbServer == null)
		{
			Debug.error(STRINGS[6]);
			return;
		}
		if (clientStatsTable == null)
		{
			// Switching logServer to the repository server means the insert runs on that server's
			// connection. It also makes logServer equal dbServer, which skips the sequence lookup
			// at 146.
			logServer = dbServer;
			try
			{
				clientStatsTable = logServer.getRepositoryTable(STRINGS[4]);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		if (clientStatsTable == null)
		{
			// Table creation runs under this instance's monitor. The log server is fetched again
			// here, and if there is none the table stays null and the event is dropped at 138.
			synchronized (this)
			{
				logServer = (DatabaseServer) serverManager.getServerManager().getLogServer();

				if (logServer != null)
				{
					try
					{
						clientStatsTable = logServer.createClientStatsTable();
					}
					catch (RepositoryException e)
					{
						Debug.error(e);
					}
				}
			}
			if (clientStatsTable == null)
			{
				Debug.error(STRINGS[7]);
				return;
			}
		}

		// -1 marks "no id yet"; any value below zero triggers the repository fallback at 187.
		int id = -1;
		// A sequence is used only when rows go to a log server separate from the repository
		// server. If the sequence fails or returns null, id stays -1.
		if (clientStatsTable != null && logServer != dbServer)
		{
			try
			{
				Object nextSequence = logServer.getNextSequence(STRINGS[2], STRINGS[8]);
				if (nextSequence != null) id = Utils.getAsInteger(nextSequence);
			}
			catch (RepositoryException rex)
			{
				// ignore, the id is then taken from the repository
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}

		// The statement is the table name framed by two stored texts. Its placeholders must line
		// up with the nine parameters bound below, in the same order.
		StringBuilder sb = new StringBuilder(STRINGS[3]);
		sb.append(clientStatsTable.getName());
		sb.append(STRINGS[1]);
		String statement = sb.toString();

		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try
		{
			connection = logServer.createConnection();
			preparedStatement = connection.prepareStatement(statement);
			int pos = 1;

			// The count is taken at insert time, so it reflects the clients present when the event
			// is written.
			int usedcount = owner.countClientsForSolution(0);
			Timestamp startTime = null;
			Timestamp endTime = null;
			if (startTimeNow)
			{
				startTime = new Timestamp(new Date().getTime());
			}
			else
			{
				endTime = new Timestamp(new Date().getTime());
			}
			if (id < 0) id = (int) dbServer.loadRepository().nextId(45);
			preparedStatement.setInt(pos++, id);
			preparedStatement.setString(pos++, ip);
			preparedStatement.setString(pos++, servername);
			preparedStatement.setInt(pos++, usedcount);
			preparedStatement.setString(pos++, event);
			preparedStatement.setTimestamp(pos++, startTime);
			preparedStatement.setTimestamp(pos++, endTime);

			String rowValues = id + ip + servername + usedcount + event + (startTime == null ? 0L : startTime.getTime()) +
				(endTime == null ? 0L : endTime.getTime());
			preparedStatement.setString(pos++, Utils.calculateMD5HashBase64(rowValues));
			preparedStatement.setString(pos++, details);

			preparedStatement.executeUpdate();
		}
		catch (Exception e)
		{
			// Any failure from connecting through executing is only logged, so a lost stats row
			// never disturbs the caller.
			ClientManager.getLogger().error(STRINGS[0], e);
		}
		finally
		{
			// Both resources are released in finally, whether or not the insert succeeded.
			preparedStatement = (PreparedStatement) Utils.closeStatement(preparedStatement);
			Utils.closeConnection(connection);
		}
	}
}
