package com.pritalia.j2db.dataui;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that moves the focus up out of the portal, forwards or backwards.
 *
 */
class PortalFocusTraversalAction extends AbstractAction
{
	private final boolean backwards;
	final PortalComponent portal;

	public PortalFocusTraversalAction(PortalComponent portal, boolean backward)
	{
		super();
		this.portal = portal;
		this.backwards = backward;
	}

	public void actionPerformed(ActionEvent e)
	{
		this.portal.setTransferFocusBackwards(backwards);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().upFocusCycle();
	}
}
