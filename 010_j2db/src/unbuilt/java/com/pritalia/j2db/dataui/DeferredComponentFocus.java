/*
 * Runnable that asks the stored field component for keyboard focus when run.
 */
package com.pritalia.j2db.dataui;

class DeferredComponentFocus implements Runnable
{
	final FieldComponent target;

	DeferredComponentFocus(FieldComponent target)
	{
		this.target = target;
	}

	public void run()
	{
		target.requestFocus();
	}
}
