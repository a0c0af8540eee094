/*
 * Calls activate on the FormController it was built with when run, so activation can be deferred,
 * for example by queuing the runnable.
 */
package com.pritalia.j2db;

class InvokeControllerRunnable implements Runnable
{
	final FormController controller;
	final FormManager formManager;

	InvokeControllerRunnable(FormManager formManager, FormController controller)
	{
		this.formManager = formManager;
		this.controller = controller;
	}

	public void run()
	{
		controller.activate();
	}
}
