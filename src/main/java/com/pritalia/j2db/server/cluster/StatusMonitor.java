/*
 * Tracks the servers connected across a cluster, but only when clustering is available.
 * getStatusMonitor returns null unless a probed class loads. Otherwise it parses a timeout in
 * seconds and builds a NodeListener, which registers itself with the cluster and maintains the
 * clients map. getClients and getNodeCount read that state.
 */
package com.pritalia.j2db.server.cluster;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.dataprocessing.ClientHostAdapter;
import com.pritalia.j2db.server.main.ServerIdentity;

import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TerracottaInstrumentedClass
public class StatusMonitor
{
	private static final String[] encryptedStrings = new String[]
	{ "", "", "", "" };

	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	public static final String TIME_TO_FORCE_SHUTDOWN_KEY = decryptString("");

	final static Logger log = LoggerFactory.getLogger(decryptString(""));

	/**
	 * Shutdown delay in milliseconds, already converted from seconds by getStatusMonitor.
	 */
	final int timeoutMillis;
	@TerracottaRoot
	final HashMap<String, ServerIdentity> clients;
	final ClientHostAdapter clientManager;
	private final NodeListener listener;

	/**
	 * Cached result of isRunningClustered, which is null until the first probe.
	 */
	private static Boolean runningClustered = null;

	static public boolean verbose = false;

	private StatusMonitor(ClientHostAdapter clientManager, int timeoutMillis)
	{
		this.clients = new HashMap<String, ServerIdentity>();
		this.clientManager = clientManager;
		this.timeoutMillis = timeoutMillis;
		this.listener = new NodeListener(this);
	}

	public static StatusMonitor getStatusMonitor(ClientHostAdapter clientManager, String strTimeoutMillis)
	{
		StatusMonitor monitor = null;
		if (isRunningClustered())
		{
			log.info(decryptString(encryptedStrings[3]));
			// Example: "45" gives 45000 ms, while "0", "-3" or "abc" fall back to 60000 ms. A null
			// string skips parsing when verbose is false; when verbose is true, it throws
			// NumberFormatException and also falls back.
			int timeoutMillis = 60;
			if (strTimeoutMillis != null || verbose)
			{
				try
				{
					timeoutMillis = Integer.parseInt(strTimeoutMillis);
					if (timeoutMillis <= 0)
					{
						log.warn(decryptString(encryptedStrings[2]));
						timeoutMillis = 60;
					}
				}
				catch (NumberFormatException e)
				{
					log.warn(decryptString(encryptedStrings[1]));
					timeoutMillis = 60;
				}
			}
			monitor = new StatusMonitor(clientManager, timeoutMillis * 1000);
		}
		return monitor;
	}

	@TerracottaAutolockRead
	public ServerIdentity[] getClients()
	{
		synchronized (clients)
		{
			Collection<ServerIdentity> values = clients.values();
			// Builds the array while the lock is held, so callers get a snapshot unaffected by
			// later map changes.
			return values.toArray(new ServerIdentity[values.size()]);
		}
	}

	public int getNodeCount()
	{
		return listener.getNodeCount();
	}

	/**
	 * @return true if running clustered, false otherwise
	 */
	public static boolean isRunningClustered()
	{
		// The value starts as false and becomes true only if the named class loads; later calls
		// reuse the cached answer.
		if (runningClustered == null)
		{
			runningClustered = Boolean.FALSE;
			try
			{
				Class.forName(decryptString(encryptedStrings[0]));
				runningClustered = Boolean.TRUE;
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		return runningClustered.booleanValue();
	}

	/* decodes an obfuscated string literal */
	private static String decryptString(String string)
	{
		char[] chars = string.toCharArray();
		// A one-character string gets an extra XOR of 2 before the per-position XOR below.
		if (chars.length == 1)
		{
			chars[0] ^= 2;
		}
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ ((i % 5 == 0) ? 0x64 : ((i % 5 == 1) ? 0x41 : ((i % 5 == 2) ? 0x6B : ((i % 5 == 3) ? 0x38 : 0x02)))));
		}
		return (new String(chars)).intern();
	}
}
