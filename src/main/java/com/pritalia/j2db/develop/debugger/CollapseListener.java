/*
 * Action listener that passes the action to the collapse-all accessor of the debugger tree view it
 * was given.
 */
package com.pritalia.j2db.develop.debugger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Collapses all the nodes of the tree.
 */
class CollapseListener implements ActionListener
{
	private final DebuggerTreeView view;

	CollapseListener(DebuggerTreeView view)
	{
		this.view = view;
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerTreeView.accessCollapseAll(view);
	}
}
