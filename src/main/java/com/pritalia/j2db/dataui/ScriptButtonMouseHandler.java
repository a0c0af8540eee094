/*
 * Acts on a left-button double click: if _access$000 returns non-null and the button is enabled,
 * it stores the click's modifiers and calls _access$200 with that value, true and the button.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ScriptButtonMouseHandler extends MouseAdapter
{
	final AbstractScriptButton owner;

	ScriptButtonMouseHandler(AbstractScriptButton paramAbstractScriptButton)
	{
		this.owner = paramAbstractScriptButton;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if ((e.getClickCount() != 2) || (!SwingUtilities.isLeftMouseButton(e)) || (AbstractScriptButton._access$000(this.owner) == null)) return;
		if (this.owner.isEnabled())
		{
			AbstractScriptButton._access$100(this.owner).setModifiers(e.getModifiers());
			AbstractScriptButton._access$200(this.owner, AbstractScriptButton._access$000(this.owner), true, this.owner);
		}
	}
}
