/*
 * Check box that paints its foreground red whenever the owning ValueEditor's validator reports the
 * value invalid, and otherwise uses the usual color.
 */
package com.pritalia.j2db.dataui;

import java.awt.Color;

import javax.swing.JCheckBox;

@SuppressWarnings("serial")
class ValidityCheckBox2 extends JCheckBox
{
	private final boolean validated;
	final ValueEditor owner;

	ValidityCheckBox2(ValueEditor valuegroupeditor)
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
