package com.pritalia.j2db.util.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Repaints an IndeterminateProgressBar when one of its properties changes, so a switch of its indeterminate mode shows.
 */
class PropertyListener implements PropertyChangeListener
{
	final IndeterminateProgressBar bar;

	PropertyListener(IndeterminateProgressBar bar)
	{
		this.bar = bar;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		bar.repaint();
	}
}
