/*
 * When Enter is released, copies the key event's modifiers to the object that
 * FieldComponent._access$000 returns for the owning field; other keys and key presses are ignored.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FieldComponentActionKeyAdapter extends KeyAdapter
{
	final FieldComponent owner;

	FieldComponentActionKeyAdapter(FieldComponent paramFieldComponent)
	{
		this.owner = paramFieldComponent;
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			FieldComponent._access$000(this.owner).setModifiers(e.getModifiers());
		}
	}
}
