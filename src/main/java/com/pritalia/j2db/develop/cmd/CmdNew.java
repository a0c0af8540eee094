package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Creates a new form in the open solution (asking its name) and opens it in the designer.
 */
public class CmdNew extends DeveloperCmd
{
	public CmdNew(J2DBDeveloper developer)
	{
		super(developer, "New form");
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
