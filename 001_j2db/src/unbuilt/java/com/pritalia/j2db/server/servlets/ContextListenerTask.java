/*
 * Wraps a servlet context listener in a Runnable whose run method does nothing.
 */
package com.pritalia.j2db.server.servlets;

class ContextListenerTask implements Runnable
{
	final WarClientServletContextListener listener;

	ContextListenerTask(WarClientServletContextListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
	}
}
