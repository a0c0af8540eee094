/*
 * Runnable wrapper whose run calls init on the given IBeanManager; the J2DBOfflineClient reference
 * is stored but run never reads it.
 */
package com.pritalia.j2db.offline;

import com.pritalia.j2db.IBeanManager;

class BeanManagerInitializer implements Runnable
{
	final J2DBOfflineClient client;
	private final IBeanManager beanManager;

	BeanManagerInitializer(J2DBOfflineClient client, IBeanManager beanManager)
	{
		this.client = client;
		this.beanManager = beanManager;
	}

	public void run()
	{
		beanManager.init();
	}
}
