package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Creates a new solution (asking its name) and opens it.
 */
public class CmdNewSolution extends DeveloperCmd
{
	public CmdNewSolution(J2DBDeveloper developer)
	{
		super(developer, "New solution");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.newSolution();
		return null;
	}
}
