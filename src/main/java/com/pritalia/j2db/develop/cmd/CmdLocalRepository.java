package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Shows the repository dialog: connect to the repository server or create the repository.
 */
public class CmdLocalRepository extends DeveloperCmd
{
	public CmdLocalRepository(J2DBDeveloper developer)
	{
		super(developer, "Repository");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.showRespositoryDialog();
		return null;
	}
}
