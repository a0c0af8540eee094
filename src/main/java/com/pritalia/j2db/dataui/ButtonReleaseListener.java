/*
 * Mouse listener that forwards each mouse release to ButtonPanel's static release handler, passing
 * the owning panel.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseEvent;

class ButtonReleaseListener extends java.awt.event.MouseAdapter
{
	final ButtonPanel owner;

	ButtonReleaseListener(ButtonPanel owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		ButtonPanel.handleRelease(owner);
	}

}
