/*
 * Runnable that, when run, calls refresh on the owner's service.
 */
package com.pritalia.j2db.dataprocessing;

class ServiceRefreshTask implements Runnable
{
	final ServiceContainer owner;

	ServiceRefreshTask(ServiceContainer owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		owner.service.refresh();
	}
}
