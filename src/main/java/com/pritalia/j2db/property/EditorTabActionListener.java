/*
 * Action listener that forwards every action event to the owning text edit panel's edit action.
 */
package com.pritalia.j2db.property;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditorTabActionListener implements ActionListener
{
	final TextEditPanel owner;

	EditorTabActionListener(TextEditPanel textEditPanel)
	{
		owner = textEditPanel;
	}


	public void actionPerformed(ActionEvent e)
	{
		TextEditPanel.performEditAction(owner);
	}
}
