/*
 * Runnable whose run calls init on the given bean manager, so startup work can be handed to
 * another thread.
 */
package com.pritalia.j2db.runtime;

import com.pritalia.j2db.IBeanManager;

/**
 * Bean manager initializer.
 */
class BeanManagerInitializer implements Runnable
{
	final IBeanManager beanManager;
	final J2DBRuntimeClient client;

	BeanManagerInitializer(J2DBRuntimeClient client, IBeanManager beanManager)
	{
		this.client = client;
		this.beanManager = beanManager;
	}

	public void run()
	{
		beanManager.init();
	}
}
