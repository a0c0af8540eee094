package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Shows the dialog to open a solution of the repository. As a menu action it closes the open solution first; run at
 * the start (no solution open yet) it only shows the dialog.
 */
public class CmdOpenSolutionDialog extends DeveloperCmd
{
	private final boolean closeFirst;

	public CmdOpenSolutionDialog(J2DBDeveloper developer, boolean closeFirst)
	{
		super(developer, "Open solution");
		this.closeFirst = closeFirst;
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (closeFirst && !developer.closeSolution(false, null)) return null;
		developer.openSolutionDialog();
		return null;
	}
}
