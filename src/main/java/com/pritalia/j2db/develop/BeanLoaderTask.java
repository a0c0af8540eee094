package com.pritalia.j2db.develop;

import com.pritalia.j2db.runtime.DeveloperBeanManager;
import com.pritalia.j2db.util.Debug;

/**
 * Loads the beans of the developer's bean manager on the thread pool, so the start does not wait for them; the
 * status bar says when they are there.
 */
public class BeanLoaderTask implements Runnable
{
	private final J2DBDeveloper developer;
	private final DeveloperBeanManager beanManager;

	public BeanLoaderTask(J2DBDeveloper developer, DeveloperBeanManager beanManager)
	{
		this.developer = developer;
		this.beanManager = beanManager;
	}

	public void run()
	{
		try
		{
			beanManager.init();
			developer.setStatusText(String.valueOf(beanManager.getAllBeanClasses().length), null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}
