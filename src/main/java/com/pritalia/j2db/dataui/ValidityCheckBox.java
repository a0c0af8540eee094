/*
 * Check box whose foreground turns red while its owning ValueEditor's validator reports an invalid
 * value; the color is checked on every getForeground call.
 */
package com.pritalia.j2db.dataui;

import java.awt.Color;

import javax.swing.JCheckBox;

@SuppressWarnings("serial")
class ValidityCheckBox extends JCheckBox
{
	private final boolean validated;
	final ValueEditor owner;

	ValidityCheckBox(ValueEditor valuegroupeditor)
	{
		validated = true;
		owner = valuegroupeditor;
	}

	@Override
	public Color getForeground()
	{
		if (owner.validator.isValueValid())
		{
			return super.getForeground();
		}
		return Color.red;
	}
}
