/*
 * Action listener that flips the visibility of the button panel's toggled component on each action
 * and does nothing while no such component is set.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VisibilityToggleAction implements ActionListener
{
	final ButtonPanel owner;

	VisibilityToggleAction(final ButtonPanel p1)
	{
		super();
		this.owner = p1;
	}


	public void actionPerformed(final ActionEvent e)
	{
		if (owner.toggledComponent != null)
		{
			owner.toggledComponent.setVisible(!owner.toggledComponent.isVisible());
		}
	}

}
