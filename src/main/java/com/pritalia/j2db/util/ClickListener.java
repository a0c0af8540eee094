/*
 * Listens for mouse clicks and, on a double click, asks the controller to create its content the
 * first time and to update it after that.
 */
package com.pritalia.j2db.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter
{

	final ContentPanel target;
	final ActionPanel controller;

	ClickListener(ActionPanel controller, ContentPanel target)
	{
		super();
		this.controller = controller;
		this.target = target;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 1)
		{
			System.gc();
		}
		if (e.getClickCount() == 2)
		{
			// A null content field means the controller has nothing built yet.
			if (controller.content == null)
			{
				controller.createContent();
			}
			else
			{
				controller.updateContent();
			}
		}
	}
}
