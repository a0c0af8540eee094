/*
 * When the mouse is released over a portal, stops editing on the edit record list of the portal's
 * found set manager, passing false.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * MouseListener for the PortalComponent.
 */
class PortalMouseListener extends MouseAdapter
{
	final PortalComponent portal;

	PortalMouseListener(PortalComponent p)
	{
		portal = p;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		PortalComponent._access$000(portal).getFoundSetManager().getEditRecordList().stopEditing(false);
	}
}
