package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;

import java.awt.event.ActionEvent;

/**
 * Puts the code of the selected node (its key: a variable, a column, a function call ...) into the method that the
 * code editor shows, at the caret.
 */
public class EditAction extends AbstractDebuggerAction
{
	public EditAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Insert code");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode();
		CodeEditor codeEditor = getCodeEditor();
		if (node != null && node.getKey() != null && codeEditor != null) codeEditor.insertText(node.getKey());
	}
}
