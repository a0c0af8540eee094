/*
 * Picks a global method to show in the code editor. It takes the selected global method item if
 * there is one; otherwise it takes the first method that the chosen solution returns for the
 * methods type. The chosen solution is the one of a selected global scripts node, or else the
 * debugger's current solution. Nothing happens without a code editor or when no method is found.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;

import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * Opens the global scripts in the code editor: the selected global method, else the first method of the solution
 * whose global scripts are selected.
 */
public class GlobalScriptAction extends AbstractDebuggerAction
{
	public GlobalScriptAction(DebuggerContext context)
	{
		super(context, null, "Open global scripts");
	}

	public void actionPerformed(ActionEvent e)
	{
		CodeEditor codeEditor = getCodeEditor();
		if (codeEditor == null) return;
		DebuggerNode node = getSelectedNode(UserNodeType.GLOBAL_METHOD_ITEM);
		ScriptMethod method = node != null && node.getObject() instanceof ScriptMethod ? (ScriptMethod)node.getObject() : null;
		if (method == null)
		{
			DebuggerNode scripts = getSelectedNode(UserNodeType.GLOBALSCRIPT);
			Solution solution = scripts != null && scripts.getObject() instanceof Solution ? (Solution)scripts.getObject() : context.getSolution();
			Iterator<IPersist> methods = solution == null ? null : solution.getObjects(IRepository.METHODS);
			// Only the first method is taken, so the iterator's order decides which one opens.
			if (methods != null && methods.hasNext()) method = (ScriptMethod)methods.next();
		}
		if (method != null) codeEditor.showScript(method.getName(), null, true);
	}
}
