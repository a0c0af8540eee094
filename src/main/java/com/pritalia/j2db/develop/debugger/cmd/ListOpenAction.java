package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;

import java.awt.event.ActionEvent;

/**
 * The list's open button: opens what the list shows, by the kind of the tree's selected node; the global scripts go
 * to the global script action, a form to the form open action.
 */
public class ListOpenAction extends AbstractDebuggerAction
{
	private final GlobalScriptAction globalScriptAction;
	private final FormOpenAction formOpenAction;

	public ListOpenAction(DebuggerContext context, DebuggerTreeView view, GlobalScriptAction globalScriptAction, FormOpenAction formOpenAction)
	{
		super(context, view, "Open");
		this.globalScriptAction = globalScriptAction;
		this.formOpenAction = formOpenAction;
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedTreeNode();
		if (node == null) return;
		if (node.getType() == UserNodeType.GLOBALSCRIPT) globalScriptAction.actionPerformed(e);
		else if (node.getType() == UserNodeType.FORM) formOpenAction.actionPerformed(e);
	}
}
