/*
 * Creates a monitor around an SQL engine with a timeout in milliseconds, or returns null when a
 * class lookup fails. Connected clients sit in a shared map that is read only under its own lock,
 * and the status comes from a probe built from the monitor. A static block derives the string
 * constants and the logger by XOR-masking character arrays.
 */
package com.pritalia.j2db.terracotta;

import com.pritalia.j2db.dataprocessing.SQLEngine;
import com.pritalia.j2db.dataprocessing.MonitoredClient;
import com.pritalia.j2db.server.ApplicationServer;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.terracotta.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.terracotta.annotations.TerracottaRoot;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TerracottaInstrumentedClass
public class StatusMonitor
{
	public static final String TIME_TO_FORCE_SHUTDOWN_KEY;
	public static final int EXIT_CLUSTER_DISCONNECT = 2;

	private final SQLEngine engine;
	private final int timeoutMillis;
	@TerracottaRoot
	private final HashMap<String, MonitoredClient> clients = new HashMap<String, MonitoredClient>();
	private static final Log log;

	private final StatusProbe probe;

	private StatusMonitor(SQLEngine engine, int timeoutMillis)
	{
		this.engine = engine;
		this.timeoutMillis = timeoutMillis;

		probe = new StatusProbe(this);
	}

	/**
	 * Creates a status monitor; the given string is the timeout in seconds (default 60).
	 *
	 * Returns null if the required class is not on the classpath
	 */
	public static StatusMonitor getStatusMonitor(SQLEngine engine, String string)
	{
		StatusMonitor status = null;
		try
		{
			Class.forName(strings[3]);
			log.info(strings[2]);

			int timeoutSeconds = 60;
			// A null string still enters this branch when toggle is set, and
			// Integer.parseInt(null) throws NumberFormatException, so the timeout stays at 60.
			if (string != null || toggle)
			{
				try
				{
					timeoutSeconds = Integer.parseInt(string);
					if (timeoutSeconds <= 0) {
						log.warn(strings[0]);
						timeoutSeconds = 60;
					}
				}
				catch (NumberFormatException e)
				{
					log.warn(strings[1]);
					timeoutSeconds = 60;
				}
			}
			// For an input of "30" the timeout is 30 * 1000 = 30000 ms.
			status = new StatusMonitor(engine, timeoutSeconds * 1000);
		}
		catch (ClassNotFoundException e)
		{
		}
		return status;
	}


	@TerracottaAutolockRead
	public MonitoredClient[] getClients() {
		boolean b = toggle;
		MonitoredClient[] clientArray;
		synchronized (clients) {
			Collection<MonitoredClient> values = clients.values();
			// The snapshot is taken under the lock, so callers iterate the array without holding
			// it.
			clientArray = values.toArray(new MonitoredClient[values.size()]);
		}
		// The flip uses b, the value read before the copy, so toggle ends up as the opposite of
		// what this call saw on entry.
		if (ApplicationServer.controlFlag) {
			toggle = !b;
		}
		return clientArray;
	}

	public int getStatus(){
		return probe.getCount();
	}

	public static boolean toggle;

	/**
	 * Arrays of two or more characters come back unchanged.
	 */
	static private char[] toXorChars(String primitive)
	{
		char[] chars = primitive.toCharArray();
		// a single character gets an extra mask; an empty value never leaves this loop
		while (chars.length < 2)
		{
			if (chars.length != 0)
			{
				chars[0] ^= 0x65;
				return chars;
			}
		}
		return chars;
	}

	static private String decodeString(char[] chars)
	{
		int code = 0;
		int j = chars.length;
		// the key repeats every five characters
		do
		{
			// Index 6 gives 6 % 5 = 1, so it is masked with 58, the same as index 1.
			chars[code] ^= (code % 5 == 0 ? 28 : (code % 5 == 1 ? 58 : (code % 5 == 2 ? 62 : (code % 5 == 3 ? 44 : 101))));
			code++;
		}
		while (code < j);
		// Interning makes equal results share one instance.
		return new String(chars).intern();
	}

	private static final String[] strings;
	static {
		// This runs at class initialization, before any static method can read strings or log.
		TIME_TO_FORCE_SHUTDOWN_KEY = decodeString(toXorChars(""));
		strings = new String[] { decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars(""))
		};

		log = LogFactory.getLog(decodeString(toXorChars("")));
	}
}
