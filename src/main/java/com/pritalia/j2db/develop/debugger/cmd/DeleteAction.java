/*
 * Collects the selected global variables that belong to the current solution, along with their
 * names for the confirmation dialog, and removes them only after the user presses OK. Each
 * variable is detached from its parent and recorded on its root object. Afterwards, the view's
 * list selection is cleared and the tree is refreshed.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.AbstractRootObject;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.ScriptVariable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Removes the selected global variables from the solution, once the user agrees; the removal is registered with the
 * solution, so the repository deletes them when the solution is saved.
 */
public class DeleteAction extends AbstractDebuggerAction
{
	public DeleteAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Delete");
	}

	public void actionPerformed(ActionEvent e)
	{
		List<IPersist> variables = new ArrayList<IPersist>();
		List<String> names = new ArrayList<String>();
		for (DebuggerNode node : getSelectedNodes(UserNodeType.GLOBAL_VARIABLE_ITEM))
		{
			if (node.getObject() instanceof ScriptVariable && ((ScriptVariable)node.getObject()).getRootObject() == context.getSolution())
			{
				variables.add((IPersist)node.getObject());
				names.add(((ScriptVariable)node.getObject()).getName());
			}
		}
		// With nothing eligible selected, the action returns before showing a dialog.
		if (variables.isEmpty()) return;
		// The names array becomes the dialog's message, one name per entry. Any answer other than
		// OK, including closing the dialog, cancels the removal.
		if (JOptionPane.showConfirmDialog(getParent(), names.toArray(), (String)getValue(NAME), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		for (IPersist variable : variables)
		{
			// Both steps are done for each variable, and the cast assumes its root object is an
			// AbstractRootObject.
			variable.getParent().removeChild(variable);
			((AbstractRootObject)variable.getRootObject()).registerRemovedObject(variable);
		}
		if (getView() != null)
		{
			getView().clearListSelection();
			getView().refreshTree();
		}
	}
}
