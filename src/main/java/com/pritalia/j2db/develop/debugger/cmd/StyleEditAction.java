/*
 * Works only with a Repository, which it needs to create and store root objects. The selected
 * style supplies the name and the starting sheet text. With no style selected, a name is asked for
 * and the text area starts empty. After OK, the sheet text is set on the style and the root object
 * is updated. The view's styles cache is cleared even after a repository error, but not when the
 * dialog is cancelled.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Repository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.Style;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the style sheet of the selected style and stores it in the repository; with the styles node selected (no
 * style), a new style is made, asking its name. The view lists the styles again.
 */
public class StyleEditAction extends AbstractDebuggerAction
{
	public StyleEditAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Edit style");
	}

	public void actionPerformed(ActionEvent e)
	{
		if (!(context.getRepository() instanceof Repository)) return;
		Repository repository = (Repository)context.getRepository();
		DebuggerNode node = getSelectedNode(UserNodeType.STYLE_ITEM);
		Style style = node != null && node.getObject() instanceof Style ? (Style)node.getObject() : null;
		// For an existing style no name is asked; a null from askName ends the action.
		String name = style != null ? style.getName() : askName("");
		if (name == null) return;
		JTextArea text = new JTextArea(style != null ? style.getCSSText() : "", 20, 60);
		// The dialog is titled with the style's name, and PLAIN_MESSAGE leaves out the icon.
		if (JOptionPane.showConfirmDialog(getParent(), new JScrollPane(text), name, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
		try
		{
			// A new style is created only here, after OK, so a cancelled edit never leaves an
			// empty style behind.
			if (style == null) style = (Style)repository.createNewRootObject(name, IRepository.STYLES);
			style.setProperty(StaticContentSpecLoader.PROPERTY_CSSTEXT.getPropertyName(), text.getText());
			repository.updateRootObject(style);
		}
		catch (RepositoryException ex)
		{
			reportError(ex);
		}
		if (getView() != null) getView().clearStylesCache();
	}
}
