package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Form;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Lists the elements of the open form in their tab order: top to bottom, left to right.
 */
public class CmdTabOrder extends DeveloperCmd
{
	public CmdTabOrder(J2DBDeveloper developer)
	{
		super(developer, "Tab order");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		Form form = getCurrentForm();
		if (form == null) return null;
		showList((String)getValue(NAME), tabOrder(form));
		return null;
	}
}
