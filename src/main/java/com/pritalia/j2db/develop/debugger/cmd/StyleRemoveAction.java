/*
 * Deletes the selected style after the user confirms in an OK/Cancel dialog that names it, then
 * clears the view's style cache. It acts only when a style item node holding a Style is selected
 * and the repository is a developer repository.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Style;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Deletes the selected style from the repository, once the user agrees; the view lists the styles again.
 */
public class StyleRemoveAction extends AbstractDebuggerAction
{
	public StyleRemoveAction(DebuggerContext context)
	{
		super(context, null, "Remove style");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.STYLE_ITEM);
		if (node == null || !(node.getObject() instanceof Style) || !(context.getRepository() instanceof IDeveloperRepository)) return;
		Style style = (Style)node.getObject();
		// The dialog's title is the action's NAME, and any answer other than OK, including closing
		// the dialog, leaves the style in place.
		if (JOptionPane.showConfirmDialog(getParent(), style.getName(), (String)getValue(NAME), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		try
		{
			((IDeveloperRepository)context.getRepository()).deleteObject(style);
		}
		catch (RepositoryException ex)
		{
			reportError(ex);
		}
		if (getView() != null) getView().clearStylesCache();
	}
}
