package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.FormManager;
import com.pritalia.j2db.FormWindow;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.Form;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Shows the selected form as it runs: the scripts' form manager shows it in its main window, so it is the scripts'
 * current form; a main window that is in no window yet shows in a window of its own.
 */
public class FormNodeAction extends AbstractDebuggerAction
{
	public FormNodeAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Show form");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.FORM);
		if (node == null || node.getForm() == null || !(context.getFormManager() instanceof FormManager)) return;
		Form form = node.getForm();
		FormManager formManager = (FormManager)context.getFormManager();
		if (formManager.showFormInMainPanel(form.getName()) == null) return;
		FormWindow formWindow = formManager.getFormWindow((String)null);
		Window window = SwingUtilities.getWindowAncestor(formWindow);
		if (window == null)
		{
			JDialog dialog = new JDialog(getDeveloper() != null ? getDeveloper().getMainApplicationFrame() : null, form.getName());
			dialog.getContentPane().add(formWindow);
			dialog.pack();
			window = dialog;
		}
		window.setVisible(true);
		window.toFront();
		if (getView() != null) getView().selectCurrentForm();
	}
}
