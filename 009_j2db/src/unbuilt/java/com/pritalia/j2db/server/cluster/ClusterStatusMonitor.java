/*
 * Builds a cluster monitor through getStatusMonitor, which returns one only when
 * isRunningClustered finds a class by name, and null otherwise. The activity timeout is read as a
 * string in seconds and falls back to 60 seconds when it is missing, not positive or not a number;
 * the monitor stores it in milliseconds. The monitor keeps an annotated map of server identities,
 * which getServers reads under the map's own lock, and a ClusterNodeListener that is given the
 * monitor itself. All log texts come from a static table filled at class load through toChars and
 * decode.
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

/**
 * Checks the state of the cluster nodes.
 */
@TerracottaInstrumentedClass
public class ClusterStatusMonitor
{

	public static final String TIME_TO_FORCE_SHUTDOWN_KEY = decode(toChars(""));

	public static final int EXIT_CLUSTER_DISCONNECT = 2;

	private static final Logger log = LoggerFactory.getLogger(decode(toChars("")));

	/** The timeout in milliseconds */
	private final int timeoutMillis;

	private final ClientHostAdapter dataManager;

	/**
	 * Keyed by string; getServers touches it only while holding this map's monitor.
	 */
	@TerracottaRoot
	private final HashMap<String, ServerIdentity> servers = new HashMap<String, ServerIdentity>();

	private final ClusterNodeListener clusterChecker;

	/**
	 * The class constructor.
	 * 
	 * @param dataManager The data manager.
	 * @param timeoutMillis The timeout in milliseconds.
	 */
	private ClusterStatusMonitor(ClientHostAdapter dataManager, int timeoutMillis)
	{
		this.dataManager = dataManager;
		this.timeoutMillis = timeoutMillis;
		// The listener is handed this monitor while the constructor is still running.
		this.clusterChecker = new ClusterNodeListener(this);
	}


	/**
	 * Returns null when not clustered, so callers must check before use.
	 */
	public static ClusterStatusMonitor getStatusMonitor(ClientHostAdapter dataManager, String maximumActivityTimeout)
	{
		ClusterStatusMonitor stmon = null;
		if (isRunningClustered())
		{
			log.info(strings[1]);
			int timeout;
			// A null timeout takes the default silently only while clusterFlag is zero; with any
			// other flag value, parseInt(null) throws NumberFormatException, so the default is
			// still used but with a warning.
			if (maximumActivityTimeout == null && clusterFlag == 0)
			{
				timeout = 60; // default
			}
			else
			{
				try
				{
					timeout = Integer.parseInt(maximumActivityTimeout);
					if (timeout <= 0)
					{
						timeout = 60; // default
						log.warn(strings[3]);
					}
				}
				catch (NumberFormatException e)
				{
					timeout = 60; // default
					log.warn(strings[2]);
				}
			}
			// The timeout is in seconds: "30" gives 30000 ms, while "0", "-5" or "abc" each give
			// 60000 ms.
			stmon = new ClusterStatusMonitor(dataManager, timeout * 1000);
		}
		return stmon;
	}

	@TerracottaAutolockRead
	public ServerIdentity[] getServers()
	{
		// Copies the values into a new array while locked, so the result does not change with the
		// map later; an empty map gives a zero-length array.
		synchronized (servers)
		{
			Collection values = servers.values();
			return (ServerIdentity[])values.toArray(new ServerIdentity[values.size()]);
		}
	}

	/**
	 * Delegates to the listener built in the constructor.
	 */
	public int getCheckInterval()
	{
		return clusterChecker.getNodeCount();
	}

	/**
	 * Read only by the null-timeout check in getStatusMonitor.
	 */
	public static int clusterFlag = 0;
	private static Boolean runningClustered = null;

	/**
	 * The answer is computed on the first call and cached for every later one.
	 */
	public static boolean isRunningClustered()
	{
		if (runningClustered == null)
		{
			// Set before the lookup, so a missing class, or any other error thrown by the lookup,
			// leaves FALSE cached.
			runningClustered = Boolean.FALSE;
			try
			{
				Class.forName(strings[0]);
				runningClustered = Boolean.TRUE;
			}
			catch (ClassNotFoundException ex)
			{
			}
		}
		return runningClustered.booleanValue();
	}

	private final static String[] strings = new String[4];

	static
	{
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		strings[2] = decode(toChars(""));
		strings[3] = decode(toChars(""));
	}

	// single characters get an extra mask; an empty string spins here forever
	private static char[] toChars(String s)
	{
		char[] data = s.toCharArray();
		if (data.length < 2)
		{
			while (data.length == 0)
			{
			}
			// Combined with decode's index-0 mask of 6, a lone character ends up XORed with 0x6d ^
			// 0x06 = 0x6b.
			data[0] ^= 0x6d;
		}
		return data;
	}

	// xors every character with a five step key; the first character is always touched
	private static String decode(char[] data)
	{
		// The key cycles by index mod 5 through 6, 15, 64, 5, 109: index 7 gives 7 % 5 = 2, so
		// mask 64. Applying the same key twice restores the input.
		int i = 0;
		do
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 6;
					break;
				case 1 :
					mask = 15;
					break;
				case 2 :
					mask = 64;
					break;
				case 3 :
					mask = 5;
					break;
				default :
					mask = 109;
					break;
			}
			data[i] = (char)(data[i] ^ mask);
			i++;
		}
		while (i < data.length);
		// Interning makes equal results share one String instance.
		return new String(data).intern();
	}

}
