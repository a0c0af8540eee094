package com.pritalia.j2db.develop.debugger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Shows the tree's menu under the tree tool bar's menu button.
 */
class TreeMenuListener implements ActionListener
{
	private final DebuggerTreeView view;

	TreeMenuListener(DebuggerTreeView view)
	{
		this.view = view;
	}

	public void actionPerformed(ActionEvent e)
	{
		JComponent button = DebuggerTreeView.accessTreeToolbarButton(view);
		DebuggerTreeView.accessTreePopupMenu(view).show(button, 0, button.getHeight());
	}
}
