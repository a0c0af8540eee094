package com.pritalia.j2db.dataui;

import javax.swing.JCheckBox;

/**
 * The check box that draws a row of a check-box list (its renderer's component).
 */
@SuppressWarnings("serial")
class RendererButton extends JCheckBox
{
	final ComboListCellRenderer renderer;

	RendererButton(ComboListCellRenderer renderer)
	{
		this.renderer = renderer;
	}
}
