/*
 * Radio button that records a SectionController owner and, while being built, sets its state,
 * joins the given group and registers the listener.
 */
package com.pritalia.j2db.util.gui;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

class OwnedRadioButton extends JRadioButton
{
	final SectionController owner;

	public OwnedRadioButton(SectionController owner, String text, boolean selected, ButtonGroup group, ActionListener actionListener)
	{
		super(text);
		this.owner = owner;

		setSelected(selected);
		// ButtonGroup.add deselects this button if the group already has a selection, so selected
		// takes effect only for the first selected member.
		group.add(this);
		this.addActionListener(actionListener);
	}
}
