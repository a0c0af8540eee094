/*
 * Asks for a name, creates a form with no server or table through createForm, and then gives that
 * form one PARTS child through createChild. A cancel, an empty name or a null form stops the
 * command before any part is added.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Creates a new form holding one part (the body) only, to be used inside other forms, and opens it.
 */
public class CmdNewPartialForm extends DeveloperCmd
{
	public CmdNewPartialForm(J2DBDeveloper developer)
	{
		super(developer, "New partial form");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		String name = InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), "", 100, JOptionPane.QUESTION_MESSAGE);
		if (name == null || name.length() == 0) return null;
		Form form = createForm(name, null, null);
		// A null form means no form was made, so there is nothing to add a part to.
		if (form != null)
		{
			try
			{
				createChild(form, IRepository.PARTS);
			}
			catch (Exception ex)
			{
				// Only adding the part is guarded here. The command does not remove the new form
				// when this step fails.
				developer.reportError((String)getValue(NAME), ex);
			}
		}
		return null;
	}
}
