/*
 * Forwards popup-trigger mouse events on a combo box field to the field's event executor as a
 * right-click command, but only while the field is enabled.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ComboPopupMouseHandler extends MouseAdapter
{
	final ComboBoxField owner;

	ComboPopupMouseHandler(final ComboBoxField p1)
	{
		super();
		this.owner = p1;
	}


	@Override
	public void mousePressed(final MouseEvent e)
	{
		// Both press and release are checked because platforms differ on which of the two reports
		// the popup trigger.
		if (e.isPopupTrigger()) fireRightClick(e);
	}


	@Override
	public void mouseReleased(final MouseEvent e)
	{
		if (e.isPopupTrigger()) fireRightClick(e);
	}


	private void fireRightClick(final MouseEvent e)
	{
		if (owner.isEnabled())
		{
			owner.eventExecutor.fireRightclickCommand(true, owner, e.getModifiers());
		}
	}

}
