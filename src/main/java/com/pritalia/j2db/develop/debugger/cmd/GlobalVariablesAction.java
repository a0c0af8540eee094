/*
 * Asks for a name and creates a script variable of that name directly under the solution of a
 * selected global variables node, or under the current solution when no such node is selected.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;

import java.awt.event.ActionEvent;

/**
 * Creates a new global variable in the solution whose global variables are selected, asking its name.
 */
public class GlobalVariablesAction extends AbstractDebuggerAction
{
	public GlobalVariablesAction(DebuggerContext context)
	{
		super(context, null, "New variable");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.GLOBAL_VARIABLES);
		Solution solution = node != null && node.getObject() instanceof Solution ? (Solution)node.getObject() : context.getSolution();
		if (solution == null) return;
		String name = askName("");
		// When askName gives null, the action ends without creating anything.
		if (name == null) return;
		try
		{
			// A name already in use is reported through the same error path as repository
			// failures, with the name as the message, and the tree is not refreshed.
			if (hasChildNamed(solution, name)) throw new RepositoryException(name);
			createChild(solution, IRepository.SCRIPTVARIABLES, name);
		}
		catch (RepositoryException ex)
		{
			reportError(ex);
			return;
		}
		if (getView() != null) getView().refreshTree();
	}
}
