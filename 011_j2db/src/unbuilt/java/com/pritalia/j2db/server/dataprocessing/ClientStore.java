/*
 * Writes one row to a client statistics table each time it is called: log() records a start time,
 * and logWithDetail() records an end time plus a detail text. logEvent first finds a target table.
 * It tries the log server's client stats table, then a table on the repository server, then
 * creates the stats table on the log server. It then picks a row id, binds nine values and runs a
 * single insert on the owning server's connection. Every failure is only reported, so the caller
 * never sees an error from logging.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.columninfo.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Deals with client logging
 *
 */
class ClientStore
{
	/**
	 * Source of the server manager; when null, every log call returns without writing anything.
	 */
	private final ClusterContext application;
	/**
	 * Used only to read the current client count stored in each row.
	 */
	final ClientManager dataServer;

	ClientStore(ClientManager dataServer, ClusterContext application)
	{
		this.dataServer = dataServer;
		this.application = application;
	}

	/**
	 * Logs the message as a start mark.
	 */
	public void log(String msg)
	{
		// A start row carries a start timestamp, a null end timestamp and a null detail.
		logEvent(msg, true, null);
	}

	/**
	 * Logs the message with a detail as an end mark.
	 */
	public void logWithDetail(String msg, String detail)
	{
		// An end row carries the end timestamp and the detail, with a null start timestamp.
		logEvent(msg, false, detail);
	}

	private void logEvent(String message, boolean newEntry, String detail)
	{
		if (application == null)
		{
			return;
		}

		// If the local host lookup fails, both stay null; they are then bound as SQL nulls and
		// appended as the text "null" to the hash input.
		String hostAddress = null, clientHostname = null;
		try
		{
			InetAddress address = InetAddress.getLocalHost();
			hostAddress = address.getHostAddress();
			clientHostname = address.getHostName();
		}
		catch (UnknownHostException e)
		{
		}
		ITable table = null;
		// logServer is reassigned below so that it always ends up as the server whose table is
		// used, and the insert connection comes from it.
		DatabaseServer logServer = (DatabaseServer)application.getServerManager().getLogServer();
		if (logServer != null)
		{
			try
			{
				table = logServer.getClientStatsTable();
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}

		// The repository server is required in every case: without it the call ends before any
		// table is used.
		DatabaseServer repositoryServer = (DatabaseServer)application.getServerManager().getServer(com.pritalia.j2db.server.dataprocessing.ClientStore.strings[6]);
		if (repositoryServer == null)
		{
			Debug.error(com.pritalia.j2db.server.dataprocessing.ClientStore.strings[8]);
			return;
		}

		if (table == null)
		{
			logServer = repositoryServer;
			try
			{
				// fall back to a repository table
				table = logServer.getRepositoryTable(com.pritalia.j2db.server.dataprocessing.ClientStore.strings[5]);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}

		if (table == null)
		{
			// Creation runs under this object's lock, so two concurrent calls on this store do not
			// both create the table at once.
			synchronized (this)
			{
				logServer = (DatabaseServer)application.getServerManager().getLogServer();
				if (logServer != null)
				{
					try
					{
						table = logServer.createClientStatsTable();
					}
					catch (RepositoryException e)
					{
						Debug.error(e);
					}
				}
			}

			if (table == null)
			{
				Debug.error(com.pritalia.j2db.server.dataprocessing.ClientStore.strings[3]);
				return;
			}
		}

		int sql_id = -1;
		// A sequence id is only requested when the row goes to a server other than the repository
		// server; if the call fails or returns null, sql_id stays -1.
		if (table != null && logServer != repositoryServer)
		{
			try
			{
				Object object = logServer.getNextSequence(com.pritalia.j2db.server.dataprocessing.ClientStore.strings[4], com.pritalia.j2db.server.dataprocessing.ClientStore.strings[2]);
				if (object != null)
				{
					sql_id = Utils.getAsInteger(object);
				}
			}
			catch (RepositoryException e)
			{
				//ignore this...
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}

		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = logServer.getConnection();
			ps = con.prepareStatement(
				new StringBuilder().append(com.pritalia.j2db.server.dataprocessing.ClientStore.strings[7]).append(table.getName()).append(
					com.pritalia.j2db.server.dataprocessing.ClientStore.strings[0]).toString());

			int idx = 1;

			// The argument 0 is passed as is to the client manager's count.
			int clients = dataServer.countClientsForSolution(0);
			Timestamp start = (newEntry ? new Timestamp(new Date().getTime()) : null);
			Timestamp end = (newEntry ? null : new Timestamp(new Date().getTime()));

			// A negative sql_id selects integer setting 45 of the repository server, so a row
			// written to the repository table always takes that setting.
			int id = (sql_id >= 0 ? sql_id : (int)repositoryServer.getSettings().getInt(45));
			ps.setInt(idx++, id);
			ps.setString(idx++, hostAddress);
			ps.setString(idx++, clientHostname);
			ps.setInt(idx++, clients);
			ps.setString(idx++, message);
			ps.setTimestamp(idx++, start);
			ps.setTimestamp(idx++, end);
			// The hash covers every bound value except the detail, with absent timestamps written
			// as 0; for a start row at time T, the input ends with T followed by 0.
			ps.setString(idx++, Utils.calculateMD5HashBase64(new StringBuilder().append(id).append(hostAddress).append(clientHostname).append(clients).append(
				message).append(start != null ? start.getTime() : 0).append(end != null ? end.getTime() : 0).toString()));
			ps.setString(idx++, detail);

			ps.executeUpdate();
		}
		catch (Exception e)
		{
			// Failures in connecting, preparing or executing are logged here and not rethrown.
			ClientManager.getLogger().error(com.pritalia.j2db.server.dataprocessing.ClientStore.strings[1], e);
		}
		finally
		{
			// Both the statement and the connection are closed whether or not the insert
			// succeeded.
			ps = (PreparedStatement)Utils.closeStatement(ps);
			Utils.closeConnection(con);
		}
	}

	private static final String[] strings;
	/**
	 * Each character is XORed with a mask chosen by its position modulo 5 from five fixed
	 * characters, so positions 0 and 5 share a mask; each result is then interned.
	 */
	static
	{
		// decodes the obfuscated string table
		String[] array = new String[] { "", "", "", "", "", "", "", "", "" };
		for (int index = 0; index < array.length; index++)
		{
			char[] dataChars = array[index].toCharArray();
			for (int i = 0; i < dataChars.length; i++)
			{
				char mask;
				switch (i % 5)
				{
					case 0 :
						mask = 'L';
						break;
					case 1 :
						mask = '\u001b';
						break;
					case 2 :
						mask = 'y';
						break;
					case 3 :
						mask = '}';
						break;
					default :
						mask = 'G';
						break;
				}
				dataChars[i] = (char)(dataChars[i] ^ mask);
			}
			array[index] = new String(dataChars).intern();
		}

		strings = array;
	}
}
