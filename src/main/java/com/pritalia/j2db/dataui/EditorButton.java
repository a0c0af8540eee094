package com.pritalia.j2db.dataui;

import javax.swing.JCheckBox;

/**
 * The check box that a click on a row of a check-box list checks or unchecks (its cell editor's component).
 */
@SuppressWarnings("serial")
class EditorButton extends JCheckBox
{
	final ComboListCellRenderer editor;

	EditorButton(ComboListCellRenderer editor)
	{
		this.editor = editor;
	}
}
