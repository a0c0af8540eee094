/*
 * Mouse listener that fires the component's right-click command through its context menu support
 * when a popup trigger arrives on an enabled component.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupTriggerListener extends MouseAdapter
{
	final ContextMenuComponent component;

	PopupTriggerListener(ContextMenuComponent component)
	{
		this.component = component;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// Both press and release are checked because platforms differ in which event is the popup
		// trigger.
		if (e.isPopupTrigger())
		{
			showPopup(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			showPopup(e);
		}
	}

	private void showPopup(MouseEvent e)
	{
		if (component.isEnabled())
		{
			component.contextMenuSupport.fireRightclickCommand(true, component, e.getModifiers());
		}
	}
}
