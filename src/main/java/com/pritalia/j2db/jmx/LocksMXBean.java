package com.pritalia.j2db.jmx;

/**
 * The row locks held by clients over JMX.
 */
public interface LocksMXBean
{
	int getNumberOfLocks();
}
