/*
 * Radio button painted with a red foreground while the owning ValueGroupEditor's validator reports
 * an invalid value, re-evaluated on each getForeground call.
 */
package com.pritalia.j2db.dataui;

import java.awt.Color;

import javax.swing.JRadioButton;

@SuppressWarnings("serial")
class ValidityRadioButton extends JRadioButton
{
	private final boolean validated;
	final ValueGroupEditor owner;

	ValidityRadioButton(ValueGroupEditor valuegroupeditor)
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
