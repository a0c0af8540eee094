package com.pritalia.j2db.util.toolbar;

import javax.swing.JToolBar;

/**
 * A tool bar known by its name; its title shows when it floats. Only a tool bar of the main window may float.
 */
public class Toolbar extends JToolBar
{
	private final String displayName;

	public Toolbar(String name, String displayName, boolean floatable)
	{
		super(displayName);
		setName(name);
		this.displayName = displayName;
		setFloatable(floatable);
		setRollover(true);
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
