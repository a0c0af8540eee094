/*
 * Creates a monitor holding a registry, an interval in milliseconds and a task built at
 * construction; a static factory returns null when a class named by a string constant can't be
 * loaded. Client info is copied out of a shared map under its lock, and status is delegated to the
 * task.
 */
package com.pritalia.j2db.server.monitor;

import com.pritalia.j2db.dataprocessing.ClientProxyRegistry;
import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.dataprocessing.ServerInfo;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TerracottaInstrumentedClass
public class StatusMonitor
{
	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	public static final String TIME_TO_FORCE_SHUTDOWN_KEY = xorChars(decodeString("")); //$NON-NLS-1$

	private static final String[] strings = new String[] { xorChars(decodeString("")), xorChars(decodeString("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorChars(decodeString("")), xorChars(decodeString("")) }; //$NON-NLS-1$ //$NON-NLS-2$

	private static final Log log = LogFactory.getLog(xorChars(decodeString(""))); //$NON-NLS-1$

	private final int intervalMillis;
	private final ClientProxyRegistry application;

	@TerracottaRoot
	private final HashMap<String, ServerInfo> clients = new HashMap<String, ServerInfo>();


	private final MonitorTask task;

	/**
	 * Both fields are set before the task receives this, so the task sees them already assigned.
	 */
	private StatusMonitor(ClientProxyRegistry app, int millis)
	{
		this.application = app;
		this.intervalMillis = millis;

		this.task = new MonitorTask(this);
	}


	// when non-zero, the keep alive value is parsed even if it is null
	public static int defaultEnabled;

	/**
	 * Returns a monitor when the Terracotta library is on the classpath, otherwise null.
	 * The keep alive value is in seconds and falls back to 60 when missing or invalid.
	 */
	public static StatusMonitor getStatusMonitor(ClientProxyRegistry service, String aKeepAliveString)
	{
		try
		{
			// A ClassNotFoundException here skips to the null return below.
			Class.forName(strings[1]);
			log.info(strings[2]);
			int keepAlive = 60;
			// With defaultEnabled non-zero and a null string, parseInt throws
			// NumberFormatException, so the catch sets 60.
			if (aKeepAliveString != null || defaultEnabled != 0)
			{
				try
				{
					keepAlive = Integer.parseInt(aKeepAliveString);
					if (keepAlive <= 0)
					{
						log.warn(strings[3]);
						keepAlive = 60;
					}
				}
				catch (NumberFormatException e)
				{
					log.warn(strings[0]);
					keepAlive = 60;
				}
			}

			// Seconds become milliseconds, e.g. "30" gives 30000 and "-5" falls back to 60000.
			return new StatusMonitor(service, keepAlive * 1000);
		}
		catch (ClassNotFoundException e)
		{
		}

		return null;
	}

	@TerracottaAutolockRead
	public ServerInfo[] getClients()
	{
		// Copying into a new array under the lock lets callers iterate after the lock is released.
		synchronized (clients)
		{
			Collection<ServerInfo> values = clients.values();
			return (ServerInfo[])values.toArray(new ServerInfo[values.size()]);
		}
	}

	public int getStatus()
	{
		return task.getStatus();
	}

	private static char[] decodeString(String value)
	{
		char[] ca = value.toCharArray();
		if (ca.length == 1)
		{
			// Only a one-character input gets this extra XOR with 89.
			ca[0] = (char)(ca[0] ^ 89);
		}
		return ca;
	}

	private static String xorChars(char[] ia)
	{
		for (int i = 0; i < ia.length; i++)
		{
			// The key cycles by index modulo 5, e.g. index 7 gives 7 % 5 = 2 and XOR with 92; the
			// array is changed in place.
			ia[i] = (char)(ia[i] ^ (i % 5 == 0 ? 68 : (i % 5 == 1 ? 59 : (i % 5 == 2 ? 92 : (i % 5 == 3 ? 55 : 89)))));
		}
		return new String(ia).intern();
	}

}
