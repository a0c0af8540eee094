/*
 * Runnable that waits two seconds and then asks the application's command manager to execute one
 * registered action, logging an interrupt instead of running it.
 */
package com.pritalia.j2db.offline;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.util.Debug;

class DelayedActionRunner implements Runnable
{
	private final static String registeredActionName = "";

	private final IApplication application;


	DelayedActionRunner(IApplication application)
	{
		this.application = application;
	}

	public void run()
	{
		try
		{
			Thread.sleep(2000);

			application.getCmdManager().executeRegisteredAction(registeredActionName);
		}
		catch (InterruptedException e)
		{
			Debug.error(e);
		}
	}
}
