/*
 * When run, requests focus on whatever component FocusableHost.getFocusComponent returns for the
 * stored owner.
 */
package com.pritalia.j2db.dataui;

class DelayedFocusRequest implements Runnable
{
	final FocusableHost owner;

	DelayedFocusRequest(FocusableHost owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		FocusableHost.getFocusComponent(owner).requestFocus();
	}
}
