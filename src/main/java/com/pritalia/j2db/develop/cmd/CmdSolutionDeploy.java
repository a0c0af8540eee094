package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Deploys the open solution: saves it and has the server load it anew, so clients that open it get this version.
 */
public class CmdSolutionDeploy extends DeveloperCmd
{
	public CmdSolutionDeploy(J2DBDeveloper developer)
	{
		super(developer, "Deploy");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null || !developer.saveSolution()) return null;
		try
		{
			developer.getDeveloperRepository().getActiveRootObject(getSolution().getID());
			developer.setStatusText(getSolution().getName(), null);
		}
		catch (Exception ex)
		{
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
