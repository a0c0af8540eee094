/*
 * Pressing Enter stores the key event's modifiers on the DataField's eventExecutor, and releasing
 * Escape calls the field's handleEscape; other keys are ignored.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DataFieldKeyHandler extends KeyAdapter
{
	final DataField owner;

	DataFieldKeyHandler(DataField paramDataField)
	{
		this.owner = paramDataField;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			this.owner.eventExecutor.setModifiers(e.getModifiers());
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			this.owner.handleEscape();
		}
	}
}
