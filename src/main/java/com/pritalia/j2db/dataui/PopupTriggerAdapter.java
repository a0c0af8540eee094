/*
 * Mouse listener that fires a right-click command on the EventHost's eventExecutor, passing the
 * event modifiers, when a press or release is the platform's popup trigger and the host is
 * enabled.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupTriggerAdapter extends MouseAdapter
{
	final EventHost owner;

	PopupTriggerAdapter(EventHost host)
	{
		super();
		this.owner = host;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e)
	{
		// Both press and release are checked because platforms differ in which of the two reports
		// isPopupTrigger.
		if (e.isPopupTrigger()) showPopup(e);
	}

	/** 
	 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger()) showPopup(e);
	}

	private void showPopup(MouseEvent e)
	{
		if (owner.isEnabled())
		{
			owner.eventExecutor.fireRightclickCommand(true, owner, e.getModifiers());
		}
	}
}
