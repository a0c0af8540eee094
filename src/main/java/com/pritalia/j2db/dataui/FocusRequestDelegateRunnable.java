/*
 * Runnable that moves keyboard focus to the target's editor rather than to the target itself.
 */
package com.pritalia.j2db.dataui;

class FocusRequestDelegateRunnable implements Runnable
{
	final ContextMenuComponent target;
	
	FocusRequestDelegateRunnable(ContextMenuComponent target)
	{
		this.target = target;
	}
	
	@Override
	public void run()
	{
		target.editor.requestFocus();
	}
}
