/*
 * Sends popup-trigger mouse presses and releases on a data popup field to its event executor as a
 * right-click command; nothing is sent while the field is disabled.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FieldPopupMouseHandler extends MouseAdapter
{
	final DataPopupField owner;

	FieldPopupMouseHandler(final DataPopupField p1)
	{
		super();
		this.owner = p1;
	}


	@Override
	public void mousePressed(final MouseEvent e)
	{
		// Press and release are both tested, since different platforms report the popup trigger on
		// different ones.
		if (e.isPopupTrigger()) fireRightClick(e);
	}


	@Override
	public void mouseReleased(final MouseEvent e)
	{
		if (e.isPopupTrigger()) fireRightClick(e);
	}


	private void fireRightClick(MouseEvent e)
	{
		if (owner.isEnabled())
		{
			owner.eventExecutor.fireRightclickCommand(true, owner, e.getModifiers());
		}
	}

}
