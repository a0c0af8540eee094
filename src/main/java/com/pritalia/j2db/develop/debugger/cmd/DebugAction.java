package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.ScriptMethod;

import java.awt.event.ActionEvent;

/**
 * Tries the method in the code editor as it is typed now: compiles it again from its text into its scope and runs it;
 * its result goes to the debugger's console. With no method in the editor, the selected method is taken.
 */
public class DebugAction extends AbstractDebuggerAction
{
	public DebugAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Debug");
	}

	public void actionPerformed(ActionEvent e)
	{
		CodeEditor codeEditor = getCodeEditor();
		ScriptMethod method = codeEditor != null ? codeEditor.getScriptMethod() : null;
		if (method == null)
		{
			DebuggerNode node = getSelectedNode(UserNodeType.FORM_METHOD, UserNodeType.GLOBAL_METHOD_ITEM);
			if (node != null && node.getObject() instanceof ScriptMethod) method = (ScriptMethod)node.getObject();
		}
		if (method == null) return;
		try
		{
			runMethod(method, true);
		}
		catch (Exception ex)
		{
			reportError(ex);
		}
	}
}
