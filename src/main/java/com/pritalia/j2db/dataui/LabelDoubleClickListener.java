/*
 * Runs the label's double-click method when an enabled label that has one gets a left-button
 * double click.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Listener that executes the double click handler.
 * 
 */
class LabelDoubleClickListener extends MouseAdapter
{
	private final AbstractScriptLabel label;

	LabelDoubleClickListener(AbstractScriptLabel label)
	{
		this.label = label;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Only a count of exactly 2 qualifies, so a third quick click does not run the method
		// again.
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && label.getDoubleClickMethod() != null && label.isEnabled())
		{
			// Modifiers are set first, so the executor holds this click's keys when the method
			// runs.
			label.getEventExecutor().setModifiers(e.getModifiers());
			label.executeMethod(label.getDoubleClickMethod(), true, label);
		}
	}
};
