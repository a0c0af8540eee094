/*
 * Mouse listener that turns a left-button double click on an enabled EventHost into a double-click
 * command on the host's eventExecutor, passing the event's modifier flags.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class DoubleClickListener extends MouseAdapter
{
	final EventHost owner;

	DoubleClickListener(EventHost host)
	{
		super();
		this.owner = host;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e)
	{
		// The test is for a click count of exactly 2, so the third release of a triple click
		// (count 3) fires nothing.
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && owner.isEnabled())
		{
			owner.eventExecutor.fireDoubleclickCommand(true, owner, e.getModifiers());
		}
	}
}
