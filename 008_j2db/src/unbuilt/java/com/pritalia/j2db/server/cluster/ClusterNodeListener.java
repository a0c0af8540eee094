/*
 * Keeps the monitor's per-node client map in step with cluster membership, and ends the process if
 * cluster operations stay disabled too long. The constructor registers this object with the
 * injected cluster, which then calls the four listener methods. When this node joins, stale
 * entries are pruned. When a node leaves, its entry is removed through removeNode, which
 * deregisters the client from the monitor's data service. Every map change holds the map's own
 * lock. An operations-disabled event schedules a ShutdownTask on a daemon timer, and an
 * operations-enabled event cancels the latest one.
 */
package com.pritalia.j2db.server.cluster;

import com.pritalia.j2db.server.schema.XmlHandlerBase;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.main.LicenseManager2;
import com.tc.cluster.DsoCluster;
import com.tc.cluster.DsoClusterEvent;
import com.tc.cluster.DsoClusterListener;
import com.tc.injection.annotations.InjectedDsoInstance;
import com.tcclient.cluster.DsoNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Called to notify cluster join/exit events.
 * @see DsoClusterListener
 */
@TerracottaInstrumentedClass
public class ClusterNodeListener implements DsoClusterListener
{
	/**
	 * This field is never assigned in this class, so it stays null unless the injection fills it;
	 * every method depends on it.
	 */
	@InjectedDsoInstance
	private DsoCluster cluster;
	
	final ClusterMonitor monitor;
	
	private final Timer timer;
	private TimerTask shutdownTask;
	
	private static final String[] STRINGS = new String[] {
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString("")
	};
	
	public ClusterNodeListener(ClusterMonitor monitor)
	{
		boolean wasReconnectEnabled = ClusterMonitor.reconnectEnabled;
		this.monitor = monitor;
		// Failing here stops construction before the listener is registered or the timer thread
		// exists.
		if (cluster == null)
			throw new RuntimeException(STRINGS[7]);
		
		// subscribe to client node events
		cluster.addClusterListener(this);
		// start timer thread
		timer = new Timer(true);
		
		if (XmlHandlerBase.clusterJoinCount != 0) ClusterMonitor.reconnectEnabled = !wasReconnectEnabled;
	}
	
	public int getNodeCount()
	{
		return cluster.getClusterTopology().getNodes().size();
	}
	
	/*
	 * DsoClusterListener interface (non-Javadoc)
	 * @see com.tc.cluster.DsoClusterListener#nodeJoined(com.tc.cluster.DsoClusterEvent)
	 */
	@TerracottaAutolockWrite
	public void nodeJoined(DsoClusterEvent dsoclusterevent)
	{
		boolean wasReconnectEnabled = ClusterMonitor.reconnectEnabled;
		// Remove the node id's of lost nodes (nodes that are no longer in the cluster topology)
		// and add an entry for the current node.
		if (dsoclusterevent.getNode() == cluster.getCurrentNode())
		{
			ClusterMonitor.getLog().info(STRINGS[5]);
			// The lock is held across the whole prune-and-add, so no other caller sees the map
			// between dropping stale ids and adding this node's client. removeNode takes the same
			// lock again, which Java monitors allow.
			synchronized(ClusterMonitor.getClientsByNodeId(monitor))
			{
				Set<String> currentIds = new HashSet<String>();
				List<String> invalidIds = new ArrayList<String>();
				if (wasReconnectEnabled) {
					XmlHandlerBase.clusterJoinCount++;
				}
				for (DsoNode node : cluster.getClusterTopology().getNodes()) {
					currentIds.add(node.getId());
				}
				// Stale ids are collected first and removed in a second loop, because removing
				// keys while iterating keySet would throw ConcurrentModificationException.
				for (String id:ClusterMonitor.getClientsByNodeId(monitor).keySet()) {
					if (!currentIds.contains(id)) invalidIds.add(id);
				}
				
				for (String id : invalidIds) {
					ClusterMonitor.getLog().debug(STRINGS[6] + id);
					removeNode(id);
				}
				
				// Replaces any earlier client stored under this node id with a fresh one from the
				// data service.
				ClusterMonitor.getClientsByNodeId(monitor).put(dsoclusterevent.getNode().getId(), ClusterMonitor.getDataService(monitor).createClient());
			}
		}
		else
		{
			ClusterMonitor.getLog().debug(STRINGS[4] + dsoclusterevent.getNode().getHostname() + STRINGS[3] + dsoclusterevent.getNode().getIp() + "");
		}
	}

	/*
	 * DsoClusterListener interface (non-Javadoc)
	 * @see com.tc.cluster.DsoClusterListener#nodeLeft(com.tc.cluster.DsoClusterEvent)
	 */
	public void nodeLeft(DsoClusterEvent dsoclusterevent)
	{
		// If this node itself left and reconnect is disabled, its entry is kept; otherwise the
		// departing node's client is removed like any other.
		if (dsoclusterevent.getNode() == cluster.getCurrentNode())
		{
			ClusterMonitor.getLog().info(STRINGS[2]);
			if (!ClusterMonitor.reconnectEnabled) return;
		}
		ClusterMonitor.getLog().debug(STRINGS[1] + dsoclusterevent.getNode().getHostname() + STRINGS[3] + dsoclusterevent.getNode().getIp() + "");
		removeNode(dsoclusterevent.getNode().getId());
	}

	/**
	 * Remove the client registered for a given node id
	 * @param nodeId
	 */
	@TerracottaAutolockWrite
	private void removeNode(String nodeId)
	{
		synchronized(ClusterMonitor.getClientsByNodeId(monitor))
		{
			// An unknown id is a no-op, so repeated leave events or ids already pruned do nothing.
			if (ClusterMonitor.getClientsByNodeId(monitor).containsKey(nodeId))
			{
				final LicenseManager2 client = ClusterMonitor.getClientsByNodeId(monitor).get(nodeId);
				
				ClusterMonitor.getDataService(monitor).removeClient(client.getId());
				
				ClusterMonitor.getClientsByNodeId(monitor).remove(nodeId);
			}
		}
	}
			
	public void operationsDisabled(DsoClusterEvent dsoclusterevent)
	{
		// start timer
		timer.schedule(createShutdownTask(), ClusterMonitor.getTimeoutMillis(monitor));
		ClusterMonitor.getLog().info(STRINGS[8]);
	}

	public void operationsEnabled(DsoClusterEvent dsoclusterevent)
	{
		// Null until the first disabled event, and only the most recently created task is
		// cancelled.
		if (shutdownTask != null)
		{
			shutdownTask.cancel();
		}
		ClusterMonitor.getLog().info(STRINGS[0]);
	}
	private void forceShutdown()
	{
		ClusterMonitor.getLog().error(STRINGS[9]);
		// Ends the whole JVM with status 2, not just this listener.
		System.exit(ClusterMonitor.EXIT_CLUSTER_DISCONNECT);
	}
	
	private TimerTask createShutdownTask()
	{
		shutdownTask = new ShutdownTask(this);
		return shutdownTask;
	}
	
	// called by ShutdownTask when the timeout expires
	static void triggerShutdown(ClusterNodeListener listener)
	{
		// Static and package-visible, so code in this package can reach the private forceShutdown
		// through it.
		listener.forceShutdown();
	}
	
	private static String decodeString(final String str) {
		final char[] chars = str.toCharArray();
		// Each character is XORed with one of five keys chosen by its position modulo 5, so the
		// key sequence repeats every five characters; the result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 6;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 86;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
