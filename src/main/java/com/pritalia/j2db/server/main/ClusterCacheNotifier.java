package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;

/**
 * A cluster root (the admin servlet holds it as @TerracottaRoot): each notification is written into the shared
 * fields with the id of the node that made the change, so the other nodes of a cluster read which cache to drop.
 * The admin pages call it only while the server runs in a cluster.
 */
@TerracottaInstrumentedClass
public class ClusterCacheNotifier
{
	private static final int CHANGE = 0;
	private static final int FLUSH = 1;
	private static final int SOLUTION_FLUSHED = 2;
	private static final int ACTIVE_RELEASE_CHANGED = 3;
	private static final int ROOT_OBJECT_REMOVED = 4;
	private static final int STARTUP_SETTING_CHANGED = 5;
	private static final int OPTIONAL_SETTING_CHANGED = 6;

	private long changeCount;
	private int lastChange = -1;
	private String lastNodeId;
	private int lastRootObjectId;
	private int lastRelease;
	private String lastProperty;
	private boolean lastPropertySet;

	@TerracottaAutolockWrite
	private synchronized void changed(int change, String nodeId, int rootObjectId, int release, String property, boolean set)
	{
		changeCount++;
		lastChange = change;
		lastNodeId = nodeId;
		lastRootObjectId = rootObjectId;
		lastRelease = release;
		lastProperty = property;
		lastPropertySet = set;
	}

	public void notifyChange(String nodeId)
	{
		changed(CHANGE, nodeId, -1, -1, null, false);
	}

	public void notifyFlush(String nodeId, int solutionId)
	{
		changed(FLUSH, nodeId, solutionId, -1, null, false);
	}

	public void notifySolutionFlushed(String nodeId, int solutionId)
	{
		changed(SOLUTION_FLUSHED, nodeId, solutionId, -1, null, false);
	}

	public void notifyActiveReleaseChanged(String nodeId, int solutionId, int release)
	{
		changed(ACTIVE_RELEASE_CHANGED, nodeId, solutionId, release, null, false);
	}

	public void notifyRootObjectRemoved(String nodeId, int rootObjectId)
	{
		changed(ROOT_OBJECT_REMOVED, nodeId, rootObjectId, -1, null, false);
	}

	public void notifyStartupSettingChanged(String nodeId, String property, boolean set)
	{
		changed(STARTUP_SETTING_CHANGED, nodeId, -1, -1, property, set);
	}

	public void notifyOptionalSettingChanged(String nodeId, String property, boolean set)
	{
		changed(OPTIONAL_SETTING_CHANGED, nodeId, -1, -1, property, set);
	}
}
