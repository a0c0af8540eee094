package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Checks the open solution: lists its objects (forms, relations, value lists, methods, variables) that share a name with another of the same kind.
 */
public class CmdSolutionVerify extends DeveloperCmd
{
	public CmdSolutionVerify(J2DBDeveloper developer)
	{
		super(developer, "Verify solution");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		showList((String)getValue(NAME), findDuplicateNames(getSolution().getAllObjectsAsList()));
		return null;
	}
}
