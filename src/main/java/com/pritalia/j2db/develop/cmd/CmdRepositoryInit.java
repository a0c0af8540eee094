package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Connects to the repository server and loads the repository, creating its tables when they are missing (after asking).
 */
public class CmdRepositoryInit extends DeveloperCmd
{
	public CmdRepositoryInit(J2DBDeveloper developer)
	{
		super(developer, "Repository init");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.startOrCreateRepository(true);
		return null;
	}
}
