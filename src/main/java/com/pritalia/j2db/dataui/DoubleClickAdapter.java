/*
 * Mouse listener that turns a left-button double click on an enabled BaseTextLabel into that
 * label's double-click command, passing along the event's modifier flags.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class DoubleClickAdapter extends MouseAdapter
{
	final BaseTextLabel component;

	DoubleClickAdapter(BaseTextLabel baseTextLabel)
	{
		component = baseTextLabel;
	}

	@Override
	public void mouseReleased(MouseEvent mouseevent)
	{
		if (mouseevent.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(mouseevent) && component.isEnabled())
			component.commandHandler.fireDoubleclickCommand(true, component, mouseevent.getModifiers());
	}
}
