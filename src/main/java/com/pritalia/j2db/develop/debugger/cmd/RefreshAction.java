package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;

import java.awt.event.ActionEvent;

/**
 * Builds the debugger's tree and lists again from the solution as it is now, keeping the selected node.
 */
public class RefreshAction extends AbstractDebuggerAction implements PersistentAction
{
	public RefreshAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Refresh");
	}

	public void actionPerformed(ActionEvent e)
	{
		if (getView() != null) getView().refreshTree();
	}
}
