package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.ScriptMethod;

import java.awt.event.ActionEvent;

/**
 * Opens the selected form (the form node, its found set or one of its methods) in the developer's designer; for a
 * method, the code editor shows the method too.
 */
public class FormOpenAction extends AbstractDebuggerAction
{
	public FormOpenAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Open form");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.FORM_METHOD, UserNodeType.FORM_FOUNDSET, UserNodeType.FORM);
		Form form = node != null && node.getForm() != null ? node.getForm() : (getView() != null ? getView().getSelectedForm() : null);
		if (form == null) return;
		Editor designer = getDesigner();
		if (designer != null) designer.openForm(form);
		CodeEditor codeEditor = getCodeEditor();
		if (codeEditor != null && node != null && node.getType() == UserNodeType.FORM_METHOD && node.getObject() instanceof ScriptMethod)
		{
			codeEditor.showScript(((ScriptMethod)node.getObject()).getName(), form, true);
		}
	}
}
