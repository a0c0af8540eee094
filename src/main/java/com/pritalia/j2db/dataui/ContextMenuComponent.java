package com.pritalia.j2db.dataui;

import javax.swing.JPanel;

/**
 * A panel whose popup trigger runs its right-click command (the form's context menu).
 */
public class ContextMenuComponent extends JPanel
{
	final EventExecutor contextMenuSupport = new EventExecutor();

	public ContextMenuComponent()
	{
		addMouseListener(new PopupTriggerListener(this));
	}

	public EventExecutor getContextMenuSupport()
	{
		return contextMenuSupport;
	}
}
