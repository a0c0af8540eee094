/*
 * Radio button for a ValidatedRadioGroup whose foreground is red while the group's field reports
 * an invalid value, and the normal colour otherwise.
 */
package com.pritalia.j2db.dataui;

import java.awt.Color;

import javax.swing.JRadioButton;

class ValueRadioButton extends JRadioButton
{
	private final boolean checkValid = true;
	final ValidatedRadioGroup owner;

	ValueRadioButton(ValidatedRadioGroup paramValidatedRadioGroup)
	{
		this.owner = paramValidatedRadioGroup;
	}

	@Override
	public Color getForeground()
	{
		if (this.owner.field.isValueValid()) return super.getForeground();
		return Color.red;
	}
}
