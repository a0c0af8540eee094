package com.pritalia.j2db.dataprocessing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Whether the client's calls to the data server are running (the client's status bar shows it).
 */
public class DataStatus
{
	private final AtomicInteger running = new AtomicInteger();

	public void callStarted()
	{
		running.incrementAndGet();
	}

	public void callEnded()
	{
		running.decrementAndGet();
	}

	public boolean isActive()
	{
		return running.get() > 0;
	}
}
