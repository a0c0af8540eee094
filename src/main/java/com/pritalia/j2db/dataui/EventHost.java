package com.pritalia.j2db.dataui;

import javax.swing.JPanel;

/**
 * A panel whose double click and popup trigger run its commands.
 */
public class EventHost extends JPanel
{
	final EventExecutor eventExecutor = new EventExecutor();

	public EventHost()
	{
		addMouseListener(new DoubleClickListener(this));
		addMouseListener(new PopupTriggerAdapter(this));
	}

	public EventExecutor getEventExecutor()
	{
		return eventExecutor;
	}
}
