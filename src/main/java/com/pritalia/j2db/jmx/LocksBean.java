/*
 * JMX bean whose lock count is the length of the server status's lock array, read on each call.
 */
package com.pritalia.j2db.jmx;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

public class LocksBean implements LocksMXBean
{
	@Override
	public int getNumberOfLocks()
	{
		return ApplicationServerRegistry.get().getServerStatus().getLocks().length;
	}
}
