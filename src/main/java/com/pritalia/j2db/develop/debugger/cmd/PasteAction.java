package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;

import java.awt.event.ActionEvent;

/**
 * Pastes the sample of the selected node (its use in a script), or its code when it has none, into the method that
 * the code editor shows, at the caret.
 */
public class PasteAction extends AbstractDebuggerAction
{
	public PasteAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Paste sample");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode();
		CodeEditor codeEditor = getCodeEditor();
		if (node == null || codeEditor == null) return;
		String text = node.getSample() != null && node.getSample().length() > 0 ? node.getSample() : node.getKey();
		if (text != null) codeEditor.insertText(text);
	}
}
