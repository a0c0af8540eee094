/*
 * Keeps a map of per-node monitors, held by the StatusMonitor owner, in step with the cluster
 * membership reported through DsoClusterListener callbacks. When the current node joins, entries
 * whose ids are no longer in the topology are dropped through removeNode and the current node's
 * entry is added. When a node leaves, its entry is dropped. Every map change happens while holding
 * the lock on that map. When cluster operations are disabled, a daemon timer arms a shutdown task
 * that operationsEnabled can cancel.
 */
package com.pritalia.j2db.server.cluster;

import com.pritalia.j2db.server.xmlimport.DebugFlags;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.main.NodeSession;
import com.tc.cluster.DsoCluster;
import com.tc.cluster.DsoClusterEvent;
import com.tc.cluster.DsoClusterListener;
import com.tc.injection.annotations.InjectedDsoInstance;
import com.tcclient.cluster.DsoNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@TerracottaInstrumentedClass
public class ClusterNodeTracker implements DsoClusterListener
{

	/**
	 * Filled in by injection. The constructor throws if it is still null, and otherwise registers
	 * this tracker for cluster events.
	 */
	@InjectedDsoInstance
	private DsoCluster      cluster;

	private final Timer     timer;

	private TimerTask       pendingTask;

	final StatusMonitor owner;


	public ClusterNodeTracker(StatusMonitor owner)
	{
		int state = StatusMonitor.flowState;
		this.owner = owner;
		if (cluster == null) throw new RuntimeException(messages[5]);
		cluster.addClusterListener(this);
		// A daemon timer, so a pending task does not by itself keep the JVM running.
		timer = new Timer(true);
		if (DebugFlags.enabled)
		{
			state++;
			StatusMonitor.flowState = state;
		}
	}

	public int getNodeCount()
	{
		// Reads the topology afresh on each call, so the count follows joins and leaves.
		return this.cluster.getClusterTopology().getNodes().size();
	}

	@TerracottaAutolockWrite
	public void nodeJoined(DsoClusterEvent event)
	{
		int state = StatusMonitor.flowState;
		// Nodes are compared by reference. Only the current node's own join triggers the map
		// rebuild; other nodes' joins are only logged.
		if (event.getNode() == cluster.getCurrentNode())
		{
			StatusMonitor.getLogger().info(messages[9]);
			synchronized (StatusMonitor.getMonitors(owner))
			{

				// drop the monitors of nodes that are no longer part of the cluster
				List<String> nodesToRemove = new ArrayList<String>();
				// Holds the ids of every node in the topology. Any map key missing here is stale:
				// keys {a,b,c} with topology {a,c} mark only b.
				Set<String> clusterNodes = new HashSet<String>();
				Iterator<DsoNode> it = this.cluster.getClusterTopology().getNodes().iterator();
				if (state != 0) DebugFlags.enabled = !DebugFlags.enabled;
				boolean _go = true;
				while (_go)
				{
					if (it.hasNext())
					{
						DsoNode n = it.next();
						clusterNodes.add(n.getId());
					}
					else _go = false;
				}

				_go = true;
				Iterator it1 = StatusMonitor.getMonitors(owner).keySet().iterator();
				while (_go)
				{
					if (it1.hasNext())
					{
						String s = (String)it1.next();
						if (!clusterNodes.contains(s)) nodesToRemove.add(s);
						else _go = true;
					}
					else _go = false;
				}
				_go = true;
				// Removal runs after the key scan so the map is not changed while its key iterator
				// is in use.
				Iterator it3 = nodesToRemove.iterator();
				while (_go)
				{
					if (it3.hasNext())
					{
						String id = (String)it3.next();
						StatusMonitor.getLogger().debug(new StringBuilder(messages[7]).append(id).toString());
						removeNode(id);
					}
					else _go = false;
				}
				// The current node's entry is added last, under the same lock, so the purge above
				// cannot remove it.
				StatusMonitor.getMonitors(owner).put(event.getNode().getId(), StatusMonitor.getDataProcessor(owner).Zf());
			}
		}
		else StatusMonitor.getLogger().debug(
			new StringBuilder(messages[8]).append(event.getNode().getHostname()).append(
				messages[1]).append(event.getNode().getIp()).append("")
				.toString());
	}

	public void nodeLeft(DsoClusterEvent event)
	{
		if (event.getNode() == cluster.getCurrentNode())
		{
			StatusMonitor.getLogger().info(messages[3]);
			// If the current node leaves while flowState is zero, nothing is removed. Otherwise
			// its entry is dropped like any other node's.
			if (StatusMonitor.flowState == 0) return;
		}
		StatusMonitor.getLogger().debug(
			new StringBuilder(messages[2]).append(event.getNode().getHostname()).append(
				messages[1]).append(event.getNode().getIp()).append("")
				.toString());
		removeNode(event.getNode().getId());
	}

	@TerracottaAutolockWrite
	private void removeNode(String nodeId)
	{
		synchronized (StatusMonitor.getMonitors(owner))
		{
			// Unknown ids are ignored, so a second removal of the same id does nothing.
			if (StatusMonitor.getMonitors(owner).containsKey(nodeId))
			{
				// Hands the session's Zb() result to the data processor's Zb before the entry is
				// dropped.
				StatusMonitor.getDataProcessor(owner).Zb(
					((NodeSession)StatusMonitor.getMonitors(owner).get(nodeId)).Zb());
				StatusMonitor.getMonitors(owner).remove(nodeId);
			}
		}
	}

	public void operationsDisabled(DsoClusterEvent event)
	{
		// createTimerTask records the task in pendingTask, which is how operationsEnabled reaches
		// it. The ShutdownTask is given this tracker and runs after the owner's timeout.
		timer.schedule(createTimerTask(), StatusMonitor.getTimeoutMillis(owner));
		StatusMonitor.getLogger().info(messages[0]);
	}


	public void operationsEnabled(DsoClusterEvent event)
	{
		// Cancelling stops a still-pending task from running. With no earlier disable, pendingTask
		// is null and nothing is cancelled.
		if (pendingTask != null)
		{
			pendingTask.cancel();
		}
		StatusMonitor.getLogger().info(messages[4]);
	}


	private void shutdownOnError()
	{
		StatusMonitor.getLogger().error(messages[6]);
		// The non-zero status 2 marks the exit as abnormal to whatever launched the process.
		System.exit(2);
	}


	private TimerTask createTimerTask()
	{
		pendingTask = new ShutdownTask(this);
		return pendingTask;
	}

	// lets the shutdown task reach the private shutdown handler
	static void triggerShutdown(ClusterNodeTracker tracker)
	{
		tracker.shutdownOnError();
	}

	/**
	 * Log texts, indexed by the calls above and filled once when the class loads.
	 */
	private static final String[] messages = new String[10];

	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		// Each character is XORed with one of five keys, chosen by its position modulo 5. The
		// result is interned into messages at the same index.
		for (int n = 0; n < encoded.length; n++)
		{
			char[] data = encoded[n].toCharArray();
			for (int i = 0; i < data.length; i++)
			{
				int key;
				switch (i % 5)
				{
					case 0 :
						key = 85;
						break;
					case 1 :
						key = 11;
						break;
					case 2 :
						key = 96;
						break;
					case 3 :
						key = 80;
						break;
					default :
						key = 19;
						break;
				}
				data[i] = (char)(data[i] ^ key);
			}
			messages[n] = new String(data).intern();
		}
	}

}
