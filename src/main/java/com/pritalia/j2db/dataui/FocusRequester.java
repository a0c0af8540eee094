/*
 * Runnable that asks its owner component for focus when it is run, so a focus request can be
 * queued to happen later.
 */
package com.pritalia.j2db.dataui;

class FocusRequester implements Runnable
{
	final FocusableComponent owner;

	FocusRequester(final FocusableComponent p1)
	{
		super();
		this.owner = p1;
	}


	public void run()
	{
		owner.requestFocus();
	}

}
