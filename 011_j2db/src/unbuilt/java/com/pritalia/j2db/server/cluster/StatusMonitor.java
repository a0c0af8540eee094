package com.pritalia.j2db.server.cluster;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.dataprocessing.ClientHost;
import com.pritalia.j2db.server.main.NodeSession;

import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TerracottaInstrumentedClass
public class StatusMonitor
{

	private static final Logger log = LoggerFactory.getLogger(xorToString(xorToChars(""))); //$NON-NLS-1$

	public static final String TIME_TO_FORCE_SHUTDOWN_KEY = xorToString(xorToChars("")); //$NON-NLS-1$
	private final int timeoutMillis;
	private final ClientHost dataProcessor;

	public static final int EXIT_CLUSTER_DISCONNECT = 2;

	@TerracottaRoot
	private final HashMap<String, NodeSession> monitors = new HashMap<String, NodeSession>();
	private final ClusterNodeTracker statusCounter;

	private static Boolean runningClustered = null; // one for all StatusMonitors
	public static int clusterState;

	/**
	 * @param dataProcessor - the ClientHost
	 * @param timeOutInSec - time out in seconds
	 */
	private StatusMonitor(ClientHost dataProcessor, int timeOutInSec)
	{
		this.dataProcessor = dataProcessor;
		this.timeoutMillis = timeOutInSec * 1000;
		this.statusCounter = new ClusterNodeTracker(this);
	}

	/**
	 * Creates a StatusMonitor, if your running in a cluster. If your not running in a cluster it returns null
	 * @param dataProcessor - the ClientHost
	 * @param seconds - number of seconds for the time out
	 * @return StatusMonitor or null when NOT rinning in cluster
	 */
	public static StatusMonitor getStatusMonitor(ClientHost dataProcessor, String seconds)
	{
		if (isRunningClustered())
		{
			log.info(strings[1]);
			// if not set, each nodes need to have a time out of 60 seconds
			int timeoutInSec = 60;
			if (seconds != null || clusterState != 0)
			{
				try
				{
					timeoutInSec = Integer.parseInt(seconds);
					if (timeoutInSec <= 0)
					{
						log.warn(strings[2]);
						timeoutInSec = 60;
					}
				}
				catch (NumberFormatException e)
				{
					// invalid, default to 60
					log.warn(strings[3]);
					timeoutInSec = 60;
				}
			}
			StatusMonitor monitor = new StatusMonitor(dataProcessor, timeoutInSec);
			return monitor;
		}
		return null;
	}

	@TerracottaAutolockRead
	public NodeSession[] getMonitors()
	{
		synchronized (monitors)
		{
			Collection<NodeSession> mons = monitors.values();
			return mons.toArray(new NodeSession[mons.size()]);
		}
	}

	public int getStatusCount()
	{
		return statusCounter.getNodeCount();
	}

	// XOR-masked texts, unmasked once at class load
	private static final String[] strings = { xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")) };

	private static char[] xorToChars(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length < 2)
		{
			chars[0] = (char)((int)chars[0] ^ 15);
		}
		return chars;
	}

	private static String xorToString(char[] chars)
	{
		int i = 0;
		do
		{
			switch (i % 5)
			{
			case 0:
				chars[i] = (char)((int)chars[i] ^ 99); break;
			case 1:
				chars[i] = (char)((int)chars[i] ^ 2); break;
			case 2:
				chars[i] = (char)((int)chars[i] ^ 29); break;
			case 3:
				chars[i] = (char)((int)chars[i] ^ 2); break;
			default:
				chars[i] = (char)((int)chars[i] ^ 15); break;
			}
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}
	
	
	public static boolean isRunningClustered()
	{
		if (runningClustered == null)
		{
			// test if in cluster or not
			runningClustered = Boolean.FALSE;
			try
			{
				Class.forName(strings[0]);
				runningClustered = Boolean.TRUE;
			}
			catch (ClassNotFoundException ex)
			{
				// ignore
			}
		}
		return runningClustered.booleanValue();
	}
}
