/*
 * Stores the current mode as an int that starts at EDIT_MODE, and reports each change as a "mode"
 * property event.
 */
package com.pritalia.j2db;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The mode the client is in (browse, find, preview, design); listeners hear when it changes.
 */
public class ModeManager
{
	/**
	 * Modes are plain ints, and setMode accepts any int without checking it against these
	 * constants.
	 */
	public static final int EDIT_MODE = 1;
	public static final int FIND_MODE = 2;
	public static final int PREVIEW_MODE = 3;
	public static final int DESIGN_MODE = 4;

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private int mode = EDIT_MODE;

	public int getMode()
	{
		return mode;
	}

	public void setMode(int newMode)
	{
		int old = mode;
		mode = newMode;
		// PropertyChangeSupport only fires when the old and new values differ, so setting the same
		// mode again notifies no listener.
		changeSupport.firePropertyChange("mode", old, newMode);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(listener);
	}
}
