/*
 * For each selected global variable node whose variable belongs to the debugger's current
 * solution, finds a free numbered name under the same parent, creates a new script variable there,
 * and copies over every property except the name. Copies are made one after another, so a later
 * copy sees the earlier ones when it picks its number. A repository error stops the loop, but
 * copies made before it still cause the tree to refresh.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * Copies the selected global variables of the solution: each copy has the variable's type and default value and the
 * variable's name followed by the first number that no other variable has.
 */
public class CopyAction extends AbstractDebuggerAction
{
	public CopyAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Copy");
	}

	public void actionPerformed(ActionEvent e)
	{
		boolean copied = false;
		try
		{
			for (DebuggerNode node : getSelectedNodes(UserNodeType.GLOBAL_VARIABLE_ITEM))
			{
				if (!(node.getObject() instanceof ScriptVariable)) continue;
				ScriptVariable variable = (ScriptVariable)node.getObject();
				// Only variables of the debugger's own solution are copied; any others are skipped
				// without a message.
				if (variable.getRootObject() != context.getSolution()) continue;
				ISupportChilds parent = variable.getParent();
				// The numbering starts at 1 and counts up. For a variable total, with total1 and
				// total2 already taken, the loop tests total1, total2 and total3, and the copy
				// becomes total3.
				int number = 1;
				while (hasChildNamed(parent, variable.getName() + number))
					number++;
				AbstractBase copy = createChild(parent, IRepository.SCRIPTVARIABLES, variable.getName() + number);
				for (Map.Entry<String, Object> property : variable.getPropertiesMap().entrySet())
				{
					// The name is left out because the copy already has its new numbered name, and
					// copying it would overwrite that name with the original's.
					if (!StaticContentSpecLoader.PROPERTY_NAME.getPropertyName().equals(property.getKey())) copy.setProperty(property.getKey(), property.getValue());
				}
				copied = true;
			}
		}
		catch (RepositoryException ex)
		{
			reportError(ex);
		}
		// The tree is refreshed when at least one copy was made, even if a later copy then failed.
		if (copied && getView() != null) getView().refreshTree();
	}
}
