/*
 * Writes one row to a client statistics table each time a client starts or ends, recording the
 * local host address and name, the current client count, the client id, a start or end timestamp,
 * a hash of those values and an end reason. writeLog looks for the table on the log server first,
 * then as a repository table on a named logging server, and finally creates it on the log server.
 * The row id comes from the stats server's sequence when that server is not the logging server,
 * otherwise from the logging server's id generator. Failures are logged and never reach the
 * caller.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.connection.DatabaseServer;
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
	 * When null, writeLog returns at once and nothing is logged.
	 */
	private final ClientDataServer serverManagerHolder;

	/**
	 * Used only to count current clients for each row.
	 */
	final ClientManager owner;

	/**
	 * Holds the decoded SQL fragments, server and sequence names and error texts that writeLog
	 * reads by index.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
	}

	// strings are stored xor-masked with a five character key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// The mask repeats every five characters, so index 7 uses the same mask as index 2 (7
			// % 5 = 2, mask 29).
			switch (i % 5)
			{
				case 0 :
					mask = 71;
					break;
				case 1 :
					mask = 87;
					break;
				case 2 :
					mask = 29;
					break;
				case 3 :
					mask = 24;
					break;
				default :
					mask = 2;
					break;
			}
			// XOR with the same mask undoes itself, so decoding an encoded string twice gives back
			// the encoded form.
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	ClientStatsLogger(ClientManager manager, ClientDataServer serverManager)
	{
		this.owner = manager;
		this.serverManagerHolder = serverManager;
	}

	public void logStart(String clientId)
	{
		writeLog(clientId, true, null);
	}

	public void logEnd(String clientId, String reason)
	{
		writeLog(clientId, false, reason);
	}

	private void writeLog(String clientId, boolean isLogin, String reason)
	{
		if (serverManagerHolder == null) return;

		String address = null, hostname = null;
		try
		{
			// On failure both values stay null; they are bound as SQL nulls and appear as the text
			// "null" in the hash input.
			InetAddress localhost = InetAddress.getLocalHost();
			address = localhost.getHostAddress();
			hostname = localhost.getHostName();
		}
		catch (UnknownHostException exception)
		{
			// address and host name stay null
		}

		//table stats log
		ITable statsTable = null;
		DatabaseServer statsServer = (DatabaseServer)serverManagerHolder.getServerManager().getLogServer();
		if (statsServer != null)
		{
			try
			{
				statsTable = statsServer.getClientStatsTable();
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}

		//logging server
		DatabaseServer loggingServer = null;
		// A missing logging server stops the write even when the log server already supplied a
		// table.
		loggingServer = (DatabaseServer)serverManagerHolder.getServerManager().getServer(strings[3]);
		if (loggingServer == null)
		{
			Debug.error(strings[4]);
			return;
		}

		if (statsTable == null)
		{
			// Switching statsServer here makes it equal loggingServer, which later skips the
			// sequence lookup.
			statsServer = loggingServer;
			try
			{
				statsTable = statsServer.getRepositoryTable(strings[6]);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
		}
		if (statsTable == null)
		{
			// Locks only this instance, so creation is serialized between callers of this logger
			// and not across instances.
			synchronized (this)
			{
				statsServer = (DatabaseServer)serverManagerHolder.getServerManager().getLogServer();
				if (statsServer != null)
				{
					try
					{
						statsTable = statsServer.createClientStatsTable();
					}
					catch (RepositoryException e)
					{
						Debug.error(e);
					}
				}
			}
			if (statsTable == null)
			{
				Debug.error(strings[8]);
				return;
			}
		}

		// A value of -1 means no sequence id was obtained and the id generator is used instead.
		int max_id = -1;
		if (statsTable != null && statsServer != loggingServer)
		{
			try
			{
				Object obj_id = statsServer.getNextSequence(strings[0], strings[7]);
				if (obj_id != null)
				{
					max_id = Utils.getAsInteger(obj_id);
				}
			}
			catch (RepositoryException e)
			{
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}


		Connection conn = null;
		PreparedStatement st = null;
		try
		{
			conn = statsServer.getConnection();
			st = conn.prepareStatement(new StringBuilder(strings[1]).append(statsTable.getName()).append(strings[2]).toString());

			int col = 1;
			int clients_count = owner.countClientsBySolution(0);
			// Exactly one timestamp is set: a login fills start, an end fills end.
			Timestamp start = isLogin ? new Timestamp(new Date().getTime()) : null;
			Timestamp end = isLogin ? null : new Timestamp(new Date().getTime());
			// A sequence result of 12 gives id 12; a null or failed sequence leaves -1, so
			// nextId(45) is cast to int.
			int id = max_id >= 0 ? max_id : (int)loggingServer.getIdGenerator().nextId(45);
			st.setInt(col++, id); //id
			st.setString(col++, address);
			st.setString(col++, hostname);
			st.setInt(col++, clients_count);
			st.setString(col++, clientId);
			st.setTimestamp(col++, start);
			st.setTimestamp(col++, end);

			// Values are joined without separators, absent timestamps count as 0, and reason is
			// left out of the hash.
			StringBuilder sb = new StringBuilder();
			sb.append(""); sb.append(id); //$NON-NLS-1$
			sb.append(address);
			sb.append(hostname);
			sb.append(clients_count);
			sb.append(clientId);
			sb.append(start != null ? start.getTime() : 0);
			sb.append(end != null ? end.getTime() : 0);
			String enc = Utils.calculateMD5HashBase64(sb.toString());
			st.setString(col++, enc);
			st.setString(col++, reason);

			st.executeUpdate();

		}
		catch (Exception e)
		{
			// Any failure while connecting, preparing or executing ends up here and is only
			// logged.
			ClientManager.getLog().error(strings[5], e);
		}
		finally
		{
			// Runs on success and failure, so the statement and connection are released either
			// way.
			st = (PreparedStatement)Utils.closeStatement(st);
			Utils.closeConnection(conn);
		}
	}
}
