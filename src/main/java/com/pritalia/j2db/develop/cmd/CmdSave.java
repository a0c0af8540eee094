package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Saves the open solution and its modules in the repository.
 */
public class CmdSave extends DeveloperCmd
{
	public CmdSave(J2DBDeveloper developer)
	{
		super(developer, "Save");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.saveSolution();
		return null;
	}
}
