/*
 * The method is created along one of two paths. For a form method node, it asks for a name and
 * creates the method on that form. Otherwise, given a developer and a current solution, it runs
 * the new script command and finds the new method by comparing the solution's methods before and
 * after. On either path, a method without a declaration gets an empty function named after it;
 * then the tree refreshes and the editor opens the method.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.cmd.CmdNewJSFolder;
import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates a new method beside the selected one: in the form of a form method, asking its name; for a global method
 * the developer's new script command makes it in the solution. The new method, an empty function, shows in the code
 * editor.
 */
public class MethodAction extends AbstractDebuggerAction
{
	public MethodAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "New method");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.FORM_METHOD, UserNodeType.GLOBAL_METHOD_ITEM);
		// A global method item has no form, and neither does an empty selection, so both take the
		// second path.
		Form form = node != null ? node.getForm() : null;
		ScriptMethod method = null;
		if (form != null)
		{
			String name = askName("");
			if (name == null) return;
			try
			{
				// A duplicate name is reported like a repository error and stops the action.
				if (hasChildNamed(form, name)) throw new RepositoryException(name);
				method = (ScriptMethod)createChild(form, IRepository.METHODS, name);
			}
			catch (RepositoryException ex)
			{
				reportError(ex);
				return;
			}
		}
		else if (getDeveloper() != null && context.getSolution() != null)
		{
			Solution solution = context.getSolution();
			// This snapshot lets a method that appears only after the command runs be recognised
			// as the new one.
			List<IPersist> before = methods(solution);
			new CmdNewJSFolder(getDeveloper()).actionPerformed(e);
			for (IPersist p : methods(solution))
			{
				// If the command adds several methods, the last new one in iteration order is
				// taken. If it adds none, method stays null and the action ends.
				if (!before.contains(p)) method = (ScriptMethod)p;
			}
		}
		if (method == null) return;
		// For a method named sum, the declaration becomes function sum(), followed by an empty
		// brace block on lines of their own.
		if (method.getDeclaration() == null) method.setDeclaration("function " + method.getName() + "()\n{\n}");
		if (getView() != null) getView().refreshTree();
		CodeEditor codeEditor = getCodeEditor();
		if (codeEditor != null) codeEditor.showScript(method.getName(), form, true);
	}

	/**
	 * Copies the iterator into a list so that contains can be checked against a later snapshot.
	 */
	private static List<IPersist> methods(Solution solution)
	{
		List<IPersist> methods = new ArrayList<IPersist>();
		for (Iterator<IPersist> it = solution.getObjects(IRepository.METHODS); it.hasNext();)
			methods.add(it.next());
		return methods;
	}
}
