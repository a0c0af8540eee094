/*
 * Tracks membership of a Terracotta DSO cluster and keeps the owner's map from node ID to server
 * identity in step with it. The constructor registers the listener with the injected cluster. When
 * the current node joins, entries for nodes missing from the topology are released through
 * removeNode, and the current node is registered with a fresh identity; when a node leaves, its
 * entry is released. Losing cluster operations schedules an ExitTask on a daemon timer after the
 * owner's timeout, and regaining them cancels the pending task. Log messages come from a string
 * table built in the static initializer.
 */
package com.pritalia.j2db.server.cluster;

import com.pritalia.j2db.server.xmlimport.AbstractXmlHandler;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.main.ServerIdentity;
import com.tc.cluster.DsoCluster;
import com.tc.cluster.DsoClusterEvent;
import com.tc.cluster.DsoClusterListener;
import com.tc.injection.annotations.InjectedDsoInstance;
import com.tcclient.cluster.DsoNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cluster Node Listener, keeping track of cluster membership changes (nodes joining, leaving cluster).
 * Servers registered for nodes that are no longer part of the cluster are released.
 */
@TerracottaInstrumentedClass
public class ClusterNodeListener implements DsoClusterListener
{
	/**
	 * Supplied by DSO injection; it must already be set when the constructor runs, which throws
	 * otherwise.
	 */
	@InjectedDsoInstance
	private DsoCluster cluster;
	/**
	 * Daemon timer, so a pending task does not by itself keep the JVM running.
	 */
	private final Timer timer;
	/**
	 * Most recently scheduled exit task; operationsEnabled cancels only this one.
	 */
	private TimerTask exitTask;

	public ClusterNodeListener(ClusterStatusMonitor owner)
	{
		// The shared flag is read before registering; if the XML handler reports an active
		// cluster, the flag is raised by one (for example 0 becomes 1), which moves nodeJoined and
		// nodeLeft onto their non-zero-flag paths.
		int flag = ClusterStatusMonitor.clusterFlag;
		this.owner = owner;
		if (cluster == null)
		{
			throw new RuntimeException(strings[0]);
		}
		cluster.addClusterListener(this);
		timer = new Timer(true);
		if (AbstractXmlHandler.clusterActive)
		{
			flag++;
			ClusterStatusMonitor.clusterFlag = flag;
		}
	}

	public int getNodeCount()
	{
		return cluster.getClusterTopology().getNodes().size();
	}

	@TerracottaAutolockWrite
	public void nodeJoined(DsoClusterEvent event)
	{
		int flag = ClusterStatusMonitor.clusterFlag;
		// Reference comparison: only an event for this JVM's own node triggers the cleanup, and
		// other joins are just logged with host name and IP.
		if (event.getNode() == cluster.getCurrentNode())
		{
			ClusterStatusMonitor.getLogger().info(strings[8]);

			// Clean up list of servers every time current node joins the cluster
			synchronized (owner.getServers())
			{
				// Get IDs of all nodes
				HashSet<String> realNodeIDs = new HashSet<String>();
				// Stale IDs are collected first and removed afterwards, because removing from the
				// map while its key set is being iterated would make that iterator fail.
				List<String> nodesToRemove = new ArrayList<String>();
				Iterator<DsoNode> nodes = cluster.getClusterTopology().getNodes().iterator();
				// with a non-zero flag the first element of each loop is taken without a hasNext() check
				boolean checkNext = flag == 0;
				// With a non-zero flag, each join of the current node also flips the XML handler's
				// clusterActive setting.
				if (flag != 0)
				{
					AbstractXmlHandler.clusterActive = !AbstractXmlHandler.clusterActive;
				}
				while (!checkNext || nodes.hasNext())
				{
					checkNext = true;
					realNodeIDs.add(nodes.next().getId());
				}

				// Find all nodes in server list that are not active any more
				Iterator<String> serverIDs = owner.getServers().keySet().iterator();
				checkNext = flag == 0;
				while (!checkNext || serverIDs.hasNext())
				{
					checkNext = true;
					String serverID = serverIDs.next();
					if (!realNodeIDs.contains(serverID))
					{
						nodesToRemove.add(serverID);
					}
				}

				// Remove old nodes from server list
				Iterator<String> removeIDs = nodesToRemove.iterator();
				checkNext = flag == 0;
				while (!checkNext || removeIDs.hasNext())
				{
					checkNext = true;
					String serverID = removeIDs.next();
					ClusterStatusMonitor.getLogger().debug(strings[9] + serverID);
					// removeNode locks the same map again; Java monitors are reentrant, so this
					// thread keeps the lock it already holds.
					removeNode(serverID);
				}

				// Register this node
				owner.getServers().put(event.getNode().getId(), owner.getDataManager().createIdentity());
			}
		}
		else
		{
			ClusterStatusMonitor.getLogger().debug(strings[7] + event.getNode().getHostname() + strings[2] + event.getNode().getIp());
		}
	}

	public void nodeLeft(DsoClusterEvent event)
	{
		if (event.getNode() == cluster.getCurrentNode())
		{
			ClusterStatusMonitor.getLogger().info(strings[4]);
			// When the current node itself leaves and the flag is zero, only the info message is
			// logged and no entry is released.
			if (ClusterStatusMonitor.clusterFlag == 0)
			{
				return;
			}
		}
		ClusterStatusMonitor.getLogger().debug(strings[3] + event.getNode().getHostname() + strings[2] + event.getNode().getIp());
		// release the server registered for the node that has left
		removeNode(event.getNode().getId());
	}

	/**
	 * Releases the server identity in the data manager before dropping the map entry; an ID not in
	 * the map is ignored, so a second removal of the same ID does nothing.
	 */
	@TerracottaAutolockWrite
	private void removeNode(String serverID)
	{
		synchronized (owner.getServers())
		{
			if (owner.getServers().containsKey(serverID))
			{
				owner.getDataManager().releaseServer(owner.getServers().get(serverID).getServerId());
				owner.getServers().remove(serverID);
			}
		}
	}

	public void operationsDisabled(DsoClusterEvent event)
	{
		// Schedules a new ExitTask to run after owner.getTimeoutMillis() milliseconds unless
		// operationsEnabled cancels it first.
		timer.schedule(createExitTask(), owner.getTimeoutMillis());
		ClusterStatusMonitor.getLogger().info(strings[6]);
	}

	public void operationsEnabled(DsoClusterEvent event)
	{
		if (exitTask != null) exitTask.cancel();
		ClusterStatusMonitor.getLogger().info(strings[5]);
	}

	private void exitCluster()
	{
		ClusterStatusMonitor.getLogger().error(strings[1]);
		// Ends the JVM with exit status 2.
		System.exit(2);
	}

	private TimerTask createExitTask()
	{
		exitTask = new ExitTask(this);
		return exitTask;
	}

	/**
	 * Lets code holding a listener reach the private exitCluster.
	 */
	static void requestExit(ClusterNodeListener listener)
	{
		listener.exitCluster();
	}

	/**
	 * Ten log messages indexed 0 to 9, filled by the static initializer.
	 */
	private static final String[] strings;
	/**
	 * Supplies the server map, data manager, logger and timeout used by the handlers.
	 */
	final ClusterStatusMonitor owner;

	static
	{
		// Each pass of the outer loop turns one char array into an interned string and stores it
		// at index. The first pass (state -1) takes the default case and fills slot 0, states 0 to
		// 7 fill slots 1 to 8, and state 8 fills slot 9 and publishes the array as strings.
		String[] decoded = new String[10];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int state = -1;
		outer: while (true)
		{
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			if (length <= 1)
			{
				phase = 0;
			}
			else
			{
				phase = 1;
			}
			while (true)
			{
				// Phase 0 XORs the character at pos with a key chosen by pos modulo 5 and advances
				// pos; phase 1 checks whether pos has reached the end of the array.
				if (phase == 0)
				{
					char[] work = buffer;
					int workPos = pos;
					while (true)
					{
						char ch = work[workPos];
						int key;
						switch (pos % 5)
						{
							case 0:
								key = 79;
								break;

							case 1:
								key = 79;
								break;

							case 2:
								key = 12;
								break;

							case 3:
								key = 105;
								break;

							default:
								key = 51;
								break;
						}
						work[workPos] = (char)(ch ^ key);
						pos++;
						if (limit != 0)
						{
							break;
						}
						work = buffer;
						workPos = limit;
					}
					phase = 1;
					continue;
				}
				// Once pos reaches the end, the transformed buffer becomes the value for the
				// current slot.
				if (limit <= pos)
				{
					String value = new String(buffer).intern();
					switch (currentState)
					{
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							state = 1;
							continue outer;

						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							state = 2;
							continue outer;

						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							state = 3;
							continue outer;

						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							state = 4;
							continue outer;

						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							state = 5;
							continue outer;

						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							state = 6;
							continue outer;

						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							state = 7;
							continue outer;

						case 7:
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							state = 8;
							continue outer;

						case 8:
							target[index] = value;
							strings = decoded;
							break outer;

						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue outer;
					}
				}
				phase = 0;
			}
		}
	}
}
