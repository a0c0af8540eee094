/*
 * Turns the owner button's highlight on as the pointer enters and off as it leaves; a disabled
 * button's highlight is left untouched.
 */
package com.pritalia.j2db.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HighlightMouseListener extends MouseAdapter
{
	final HighlightJButton owner;

	HighlightMouseListener(HighlightJButton owner)
	{
		this.owner = owner;
	}

	public void mouseEntered(MouseEvent evt)
	{
		if (owner.isEnabled())
		{
			owner.setHighlight(true);
		}
	}

	public void mouseExited(MouseEvent evt)
	{
		if (owner.isEnabled())
		{
			owner.setHighlight(false);
		}
	}
}
