/*
 * Runnable that asks the given context-menu component to take keyboard focus when run.
 */
package com.pritalia.j2db.dataui;

class FocusRequestTask2 implements Runnable
{
	final ContextMenuComponent component;

	FocusRequestTask2(ContextMenuComponent component)
	{
		this.component = component;
	}

	public void run()
	{
		component.requestFocus();
	}
}
