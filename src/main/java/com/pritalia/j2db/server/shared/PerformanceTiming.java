/*
 * Holds one running action: a random id, the action name, a type, a start time and client UUID,
 * plus an optional interval mark set later. Durations are computed against the current clock when
 * they are read.
 */
package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.util.UUID;

import java.io.Serializable;

/**
 * One running action that is timed: what it is, when it started and when its first interval (e.g. the query execution) ended.
 */
public class PerformanceTiming implements Serializable
{
	private final UUID id;
	private final String action;
	private final int type;
	private final long startTimeMS;
	private final String clientUUID;
	/**
	 * A value of -1 means no interval has been marked yet; the field is volatile so a mark set by
	 * one thread is seen by readers in other threads.
	 */
	private volatile long intervalTimeMS = -1;

	public PerformanceTiming(String action, int type, long startTimeMS, String clientUUID)
	{
		this.id = UUID.randomUUID();
		this.action = action;
		this.type = type;
		this.startTimeMS = startTimeMS;
		this.clientUUID = clientUUID;
	}

	public UUID getID()
	{
		return id;
	}

	public String getAction()
	{
		return action;
	}

	public int getType()
	{
		return type;
	}

	public long getStartTimeMS()
	{
		return startTimeMS;
	}

	public String getClientUUID()
	{
		return clientUUID;
	}

	public void setIntervalTime()
	{
		// This stores an absolute clock time; getIntervalTimeMS turns it into a duration.
		intervalTimeMS = System.currentTimeMillis();
	}

	public long getIntervalTimeMS()
	{
		// For example, with a start at 1000 and an interval set at 1250, the result is 250; with
		// no interval set, the result is the time elapsed since the start.
		if (intervalTimeMS < 0) return getRunningTimeMS();
		return intervalTimeMS - startTimeMS;
	}

	public long getRunningTimeMS()
	{
		return System.currentTimeMillis() - startTimeMS;
	}
}
