/*
 * Keeps a StatusMonitor's clients map, which maps cluster node ids to ServerIdentity, in step with
 * cluster membership and the client manager. When the current node joins, entries for ids missing
 * from the topology are purged and its own server info is added. When another node leaves, its
 * entry is dropped. Losing cluster operations schedules a ShutdownTask after the monitor's
 * timeout, and regaining them cancels it.
 */
package com.pritalia.j2db.server.cluster;

import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.tc.cluster.DsoCluster;
import com.tc.cluster.DsoClusterEvent;
import com.tc.cluster.DsoClusterListener;
import com.tc.injection.annotations.InjectedDsoInstance;
import com.tcclient.cluster.DsoNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@TerracottaInstrumentedClass
public class NodeListener implements DsoClusterListener
{
	private static final String[] strings = new String[]
	{ "", "", "", "", "", "", "", "", "", "" };

	@InjectedDsoInstance
	private DsoCluster cluster;
	/**
	 * Daemon timer, so a pending task does not by itself keep the JVM running.
	 */
	private final Timer timer;
	/**
	 * Holds the task most recently scheduled by operationsDisabled, and only that one is cancelled
	 * when operations return.
	 */
	private TimerTask shutdownTask;
	final StatusMonitor monitor;

	public NodeListener(StatusMonitor monitor)
	{
		this.monitor = monitor;
		// The cluster field must already be set by injection when this runs; otherwise
		// construction fails before the listener is registered.
		if (cluster == null)
		{
			throw new RuntimeException(decryptString(strings[0]));
		}
		cluster.addClusterListener(this);
		timer = new Timer(true);
	}

	public int getNodeCount()
	{
		return cluster.getClusterTopology().getNodes().size();
	}

	@TerracottaAutolockWrite
	public void nodeJoined(DsoClusterEvent event)
	{
		if (event.getNode() == cluster.getCurrentNode())
		{
			/* current node has joined the cluster, clean up the stale client ids */
			StatusMonitor.log.info(decryptString(strings[8]));
			synchronized (monitor.clients)
			{
				HashSet<String> nodeIds = new HashSet<String>();
				List<String> purgeIds = new ArrayList<String>();
				for (DsoNode node : cluster.getClusterTopology().getNodes())
				{
					nodeIds.add(node.getId());
				}
				// Stale ids are collected first and removed afterwards, because removing keys from
				// clients while iterating its key set would break the iteration.
				for (String id : monitor.clients.keySet())
				{
					if (!nodeIds.contains(id)) purgeIds.add(id);
				}
				for (String id : purgeIds)
				{
					StatusMonitor.log.debug(decryptString(strings[6]) + id);
					removeNodeClient(id);
				}
				monitor.clients.put(event.getNode().getId(), monitor.clientManager.getServerInfo());
			}
		}
		else
		{
			StatusMonitor.log.debug(decryptString(strings[7]) + event.getNode().getHostname() + decryptString(strings[5]) + event.getNode().getIp() + "");
		}
	}

	public void nodeLeft(DsoClusterEvent event)
	{
		if (event.getNode() == cluster.getCurrentNode())
		{
			StatusMonitor.log.info(decryptString(strings[3]));
			// For the current node, its own entry is removed only when verbose is set; otherwise
			// the method returns after logging.
			if (!StatusMonitor.verbose) return;
		}
		StatusMonitor.log
			.debug(decryptString(strings[4]) + event.getNode().getHostname() + decryptString(strings[5]) + event.getNode().getIp() + "");
		removeNodeClient(event.getNode().getId());
	}

	@TerracottaAutolockWrite
	private void removeNodeClient(String nodeId)
	{
		synchronized (monitor.clients)
		{
			// An unknown id is ignored, so repeated leave events or purges of the same id do
			// nothing.
			if (monitor.clients.containsKey(nodeId))
			{
				monitor.clientManager.removeClient(monitor.clients.get(nodeId).getServerId());
				monitor.clients.remove(nodeId);
			}
		}
	}

	public void operationsDisabled(DsoClusterEvent event)
	{
		// Each call creates a new task and overwrites shutdownTask, so after two disable events
		// only the later task can be cancelled.
		timer.schedule(createShutdownTask(), monitor.timeoutMillis);
		StatusMonitor.log.info(decryptString(strings[2]));
	}

	public void operationsEnabled(DsoClusterEvent event)
	{
		if (shutdownTask != null) shutdownTask.cancel();
		StatusMonitor.log.info(decryptString(strings[1]));
	}

	void forceShutdown()
	{
		StatusMonitor.log.error(decryptString(strings[9]));
		// Status 2 matches StatusMonitor.EXIT_CLUSTER_DISCONNECT.
		System.exit(2);
	}

	private TimerTask createShutdownTask()
	{
		shutdownTask = new ShutdownTask(this);
		return shutdownTask;
	}

	/* decodes an obfuscated string literal */
	private static String decryptString(String string)
	{
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// XORs each character with one of five fixed values, chosen by its index modulo 5.
			chars[i] = (char)(chars[i] ^ ((i % 5 == 0) ? 0x17 : ((i % 5 == 1) ? 0x14 : ((i % 5 == 2) ? 0x4A : ((i % 5 == 3) ? 0x28 : 0x68)))));
		}
		return (new String(chars)).intern();
	}
}
