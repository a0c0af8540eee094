package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Form;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Checks the open form: lists its elements that share a name with another element of the form.
 */
public class CmdFormVerify extends DeveloperCmd
{
	public CmdFormVerify(J2DBDeveloper developer)
	{
		super(developer, "Verify form");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		Form form = getCurrentForm();
		if (form == null) return null;
		showList((String)getValue(NAME), findDuplicateNames(form.getAllObjectsAsList()));
		return null;
	}
}
