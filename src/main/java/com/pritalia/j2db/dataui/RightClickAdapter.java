/*
 * Mouse listener that forwards popup-trigger gestures on an enabled BaseTextLabel to that label's
 * right-click command, together with the event's modifier flags.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RightClickAdapter extends MouseAdapter
{
	final BaseTextLabel component;

	RightClickAdapter(BaseTextLabel baseTextLabel)
	{
		component = baseTextLabel;
	}

	@Override
	public void mousePressed(MouseEvent mouseevent)
	{
		// Both press and release are checked because platforms differ in which of the two events
		// reports the popup trigger.
		if (mouseevent.isPopupTrigger())
		{
			showPopup(mouseevent);
		}
	}

	@Override
	public void mouseReleased(MouseEvent mouseevent)
	{
		if (mouseevent.isPopupTrigger())
		{
			showPopup(mouseevent);
		}
	}

	private void showPopup(MouseEvent mouseevent)
	{
		if (component.isEnabled())
			component.commandHandler.fireRightclickCommand(true, component, mouseevent.getModifiers());
	}
}
