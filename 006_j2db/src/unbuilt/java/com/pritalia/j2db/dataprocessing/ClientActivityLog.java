/*
 * Writes one audit row to a database table each time a client activity starts or ends. logStart
 * and logEnd both go through writeLog, which looks up a server by name through the SQL engine and
 * gathers the local host address and name, the manager's client count, a timestamp and a
 * sequence-based id. It binds these plus an MD5 Base64 hash of them into a prepared insert.
 * Nothing is written when the engine or the server is missing, and insert failures are only
 * logged.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.util.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Class that takes care of writing client activity log things to the database
 *
 */
class ClientActivityLog
{
	/**
	 * Index 0 is the SQL passed to prepareStatement, index 1 the server name passed to getServer,
	 * index 2 the message passed to the error log.
	 */
	private static final String[] encodedStrings;

	static
	{
		// the strings are stored XOR-masked and unmasked once when the class loads
		String[] strings = new String[] { "", "", "" };
		for (int i = 0; i < strings.length; i++)
		{
			char[] chars = strings[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				// The mask depends only on the character position modulo 5, so the pattern repeats
				// every five characters; for example, position 7 gives 7 % 5 = 2 and takes the
				// third case.
				switch (j % 5)
				{
					case 0 :
						mask = 78;
						break;
					case 1 :
						mask = 63;
						break;
					case 2 :
						mask = 26;
						break;
					case 3 :
						mask = 106;
						break;
					default :
						mask = 81;
						break;
				}
				chars[j] = (char)(chars[j] ^ mask);
			}
			// Interning lets equal strings share a single instance.
			strings[i] = new String(chars).intern();
		}
		encodedStrings = strings;
	}

	final ClientManager manager;
	private final SQLEngine engine;

	ClientActivityLog(ClientManager clientManager, SQLEngine sqlEngineProvider)
	{
		this.manager = clientManager;
		this.engine = sqlEngineProvider;
	}

	public void logStart(String activity)
	{
		writeLog(activity, true, null);
	}

	public void logEnd(String activity, String additionalInfo)
	{
		writeLog(activity, false, additionalInfo);
	}

	private void writeLog(String activity, boolean start, String additionalInfo)
	{
		// Without an engine there is no server manager to query, so the call returns quietly.
		if (engine == null) return;

		// If the local host cannot be resolved, both values stay null; they are then bound as
		// nulls, and the hash input contains the text "null".
		String ip = null;
		String hostname = null;
		try
		{
			InetAddress addr = InetAddress.getLocalHost();
			ip = addr.getHostAddress();
			hostname = addr.getHostName();
		}
		catch (UnknownHostException e)
		{
			// nada
		}

		// An unknown server name yields null, and no row is written.
		Server server = (Server)engine.getServerManager().getServer(encodedStrings[1]);
		if (server != null)
		{
			Connection con = null;
			PreparedStatement ps = null;
			try
			{
				// The connection is obtained here and released in the finally block together with
				// the statement.
				con = server.getUnmanagedConnection();

				ps = con.prepareStatement(encodedStrings[0]);
				int idx = 1;

				int nClients = manager.countClientsBySolution(0);
				Timestamp stime = null;
				Timestamp etime = null;
				// Exactly one of the two timestamps is set, so a start row has no end time and an
				// end row has no start time.
				if (start)
				{
					stime = new Timestamp((new Date()).getTime());
				}
				else
				{
					etime = new Timestamp((new Date()).getTime());
				}

				Server adminserver = (Server)engine.getServerManager().getServer(encodedStrings[1]);
				// The long sequence value is narrowed to int before it is used as the row id.
				int nextId = (int)adminserver.getRepository().getSequence(45);

				// The bind order must match the placeholders in the SQL: id, ip, hostname, client
				// count, activity, start, end, hash, extra info, which is nine parameters.
				ps.setInt(idx++, nextId);
				ps.setString(idx++, ip);
				ps.setString(idx++, hostname);
				ps.setInt(idx++, nClients);
				ps.setString(idx++, activity);
				ps.setTimestamp(idx++, stime);
				ps.setTimestamp(idx++, etime);
				// A missing timestamp contributes 0 to the hashed text, so a start row ends in its
				// start millis followed by "0".
				ps.setString(idx++, Utils.calculateMD5HashBase64(nextId + ip + hostname +
					nClients + activity + (stime != null ? stime.getTime() : 0) + (etime != null ? etime.getTime() : 0)));
				ps.setString(idx++, additionalInfo);
				ps.executeUpdate();
			}
			catch (Exception e)
			{
				// The exception is logged and not rethrown, so a failed insert never interrupts
				// the caller.
				ClientManager.log.error(encodedStrings[2], e);
			}
			finally
			{
				Utils.closeStatement(ps);
				Utils.closeConnection(con);
			}
		}
	}
}
