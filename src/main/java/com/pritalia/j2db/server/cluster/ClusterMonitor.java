/*
 * Checks once whether the cluster classes can be loaded and, if so, builds a monitor that owns a
 * node-id-to-client map shared with its ClusterNodeListener. getStatusMonitor is the only way to
 * construct one and returns null when not clustered. The listener reads the map, data service,
 * timeout and logger through the package-level static accessors. It locks on the map itself, the
 * same lock getClients takes.
 */
package com.pritalia.j2db.server.cluster;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.dataprocessing.ClientHost;
import com.pritalia.j2db.server.main.LicenseManager2;

import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the running cluster, maintaining a list of clients logged in on each node.
 *
 */
@TerracottaInstrumentedClass
public class ClusterMonitor
{

	public static final String TIME_TO_FORCE_SHUTDOWN_KEY;
	public static final int EXIT_CLUSTER_DISCONNECT = 2;
	/**
	 * A mutable static flag read by getStatusMonitor and by the listener's constructor and its
	 * join and leave handlers.
	 */
	public static boolean reconnectEnabled = false;
	
	private static final String[] STRINGS = new String[] {
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars(""))
	};
	
	private static final Logger log = LoggerFactory.getLogger(decodeString(xorChars("")));
	
	private final ClusterNodeListener listener;
	private final int timeoutMillis;
	
	private final ClientHost dataService;
	
	@TerracottaRoot
	private final HashMap<String, LicenseManager2> clientsByNodeId;
	
	
	private static Boolean runningClustered = null;
	
	
	private ClusterMonitor(ClientHost service, int timeoutMillis)
	{
		// These fields are set before the listener is created, because the listener registers for
		// cluster events in its constructor and its handlers read this map and the data service.
		this.clientsByNodeId = new HashMap<String, LicenseManager2>();
		this.dataService = service;
		this.timeoutMillis = timeoutMillis;
		
		// start listening to node join/leave events
		this.listener = new ClusterNodeListener(this);
	}
	
	public static ClusterMonitor getStatusMonitor(ClientHost dataService, String timeoutString)
	{
		ClusterMonitor monitor = null;
		if (isRunningClustered())
		{
			log.info(STRINGS[1]);
			int timeoutSeconds;
			// Only a null value with reconnect disabled takes the default directly. With reconnect
			// enabled, a null reaches parseInt, throws NumberFormatException and also ends at 60.
			if (timeoutString == null && !reconnectEnabled)
			{
				timeoutSeconds = 60;
			}
			else
			{
				try 
				{
					timeoutSeconds = Integer.parseInt(timeoutString);
					if (timeoutSeconds <= 0)
					{
						log.warn(STRINGS[3]);
						timeoutSeconds = 60;
					}
				} 
				catch (NumberFormatException ex)
				{
					log.warn(STRINGS[2]);
					timeoutSeconds = 60;
				}
			}
			// Converts seconds to milliseconds for the timer, so "30" gives 30000.
			monitor = new ClusterMonitor(dataService, timeoutSeconds * 1000);
		}
		return monitor;
	}
	
	@TerracottaAutolockRead
	public LicenseManager2[] getClients()
	{
		// Copies the values into a new array under the map lock, so callers get a snapshot that
		// later joins and leaves do not change.
		synchronized(clientsByNodeId)
		{
			Collection<LicenseManager2> clients = clientsByNodeId.values();
			LicenseManager2[] arr = new LicenseManager2[clients.size()];
			return clients.toArray(arr);
		}
	}
	
	/**
	 * Get the number of running nodes
	 */
	public int getNodeCount()
	{
		return listener.getNodeCount();
	}
	
	/**
	 * Check if we're running clustered
	 * @return true if we're running clustered
	 */
	public static boolean isRunningClustered()
	{
		// Cached after the first check. It is set to FALSE before the probe, so a missing class
		// stays cached as well and is not looked up again.
		if (runningClustered == null)
		{
			runningClustered = Boolean.FALSE;
			try
			{
				Class.forName(STRINGS[0]);
				// available, we're running clustered
				runningClustered = Boolean.TRUE;
			}
			catch (ClassNotFoundException ex)
			{
				// no cluster classes available
			}
		}
		return runningClustered;
	}
	
	// accessors used by ClusterNodeListener
	static Logger getLog()
	{
		return log;
	}
	
	/**
	 * Returns the live map, not a copy; callers must synchronize on it as the listener does.
	 */
	static HashMap<String, LicenseManager2> getClientsByNodeId(ClusterMonitor monitor)
	{
		return monitor.clientsByNodeId;
	}
	
	static ClientHost getDataService(ClusterMonitor monitor)
	{
		return monitor.dataService;
	}
	
	static int getTimeoutMillis(ClusterMonitor monitor)
	{
		return monitor.timeoutMillis;
	}
	
	static {
		TIME_TO_FORCE_SHUTDOWN_KEY = decodeString(xorChars(""));
	}
	private static char[] xorChars(final String str) {
		final char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0xc;
		}
		return chars;
	}
	private static String decodeString(final char[] chars) {
		// Uses the same position-keyed XOR as the listener's decoder but with its own five keys,
		// working in place on the given array and interning the result.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 62;
					break;
				default:
					key = 12;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
