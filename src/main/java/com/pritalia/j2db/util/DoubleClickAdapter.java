/*
 * Passes a double click on a component to the owning handler.
 */
package com.pritalia.j2db.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class DoubleClickAdapter extends MouseAdapter
{

	final DoubleClickHandler owner;

	public DoubleClickAdapter(DoubleClickHandler owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// Checked on release and only for a count of exactly 2, so the handler runs once per click
		// pair and not for triple clicks.
		if (e.getClickCount() == 2)
		{
			owner.handleDoubleClick();
		}
	}

}
