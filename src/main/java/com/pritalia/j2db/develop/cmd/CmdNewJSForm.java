package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Creates a new form without a table (a form for scripts and labels only) and opens it.
 */
public class CmdNewJSForm extends DeveloperCmd
{
	public CmdNewJSForm(J2DBDeveloper developer)
	{
		super(developer, "New script form");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		String name = InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), "", 100, JOptionPane.QUESTION_MESSAGE);
		if (name != null && name.length() > 0) createForm(name, null, null);
		return null;
	}
}
