package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.ScriptMethod;

import java.awt.event.ActionEvent;

/**
 * Runs the selected form or global method as the scripts have it, without arguments; its result goes to the
 * debugger's console and the status bar.
 */
public class RunAction extends AbstractDebuggerAction
{
	public RunAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Run");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.FORM_METHOD, UserNodeType.GLOBAL_METHOD_ITEM);
		if (node == null || !(node.getObject() instanceof ScriptMethod)) return;
		try
		{
			runMethod((ScriptMethod)node.getObject(), false);
		}
		catch (Exception ex)
		{
			reportError(ex);
		}
	}
}
