package com.pritalia.j2db.develop.debugger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Shows the list's menu under the list tool bar's menu button.
 */
class ListMenuListener implements ActionListener
{
	private final DebuggerTreeView view;

	ListMenuListener(DebuggerTreeView view)
	{
		this.view = view;
	}

	public void actionPerformed(ActionEvent e)
	{
		JComponent button = DebuggerTreeView.accessListToolbarButton(view);
		DebuggerTreeView.accessListPopupMenu(view).show(button, 0, button.getHeight());
	}
}
