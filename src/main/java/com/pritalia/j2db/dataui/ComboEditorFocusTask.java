/*
 * Runnable that requests focus on the component FocusableHost._access$000 returns for the owning
 * host.
 */
package com.pritalia.j2db.dataui;

class ComboEditorFocusTask implements Runnable
{
	final FocusableHost owner;

	ComboEditorFocusTask(FocusableHost paramFocusableHost)
	{
		this.owner = paramFocusableHost;
	}

	public void run()
	{
		FocusableHost._access$000(this.owner).requestFocus();
	}
}
