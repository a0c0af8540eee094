package com.pritalia.j2db.dataui;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * A label that runs its double-click method (a command of its form) on a double click.
 */
public class AbstractScriptLabel extends JLabel
{
	private final EventExecutor eventExecutor = new EventExecutor();
	private String doubleClickMethod;

	public AbstractScriptLabel()
	{
		addMouseListener(new LabelDoubleClickListener(this));
	}

	public String getDoubleClickMethod()
	{
		return doubleClickMethod;
	}

	public void setDoubleClickMethod(String doubleClickMethod)
	{
		this.doubleClickMethod = doubleClickMethod;
	}

	/**
	 * What runs the label's command on a click, null while the label has none (no double-click method).
	 */
	public EventExecutor getActionHandler()
	{
		return doubleClickMethod == null ? null : eventExecutor;
	}

	public EventExecutor getEventExecutor()
	{
		return eventExecutor;
	}

	public boolean executeMethod(String method, boolean saveData, Component source)
	{
		return eventExecutor.executeCommand(method, saveData, source);
	}
}
