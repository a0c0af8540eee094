/*
 * Runnable that asks the target context-menu component itself to take keyboard focus.
 */
package com.pritalia.j2db.dataui;

class FocusRequestRunnable implements Runnable
{
	final ContextMenuComponent target;
	
	FocusRequestRunnable(ContextMenuComponent target)
	{
		this.target = target;
	}
	
	@Override
	public void run()
	{
		target.requestFocus();
	}
}
