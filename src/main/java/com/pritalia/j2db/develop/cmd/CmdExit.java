package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Closes the developer: the open solution, the servers and the window.
 */
public class CmdExit extends DeveloperCmd
{
	public CmdExit(J2DBDeveloper developer)
	{
		super(developer, "Exit");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.shutDown(false);
		return null;
	}
}
