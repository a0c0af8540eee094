/*
 * Asks the developer repository for the release dates of the open solution's id and lists them
 * under the solution name. A repository that is not an ITeamRepository gives an empty list. Errors
 * are reported under the command's name.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ITeamRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Shows the release dates of the open solution that the team repository keeps.
 */
public class CmdVersionControl extends DeveloperCmd
{
	public CmdVersionControl(J2DBDeveloper developer)
	{
		super(developer, "Releases");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		try
		{
			IRepository repository = developer.getDeveloperRepository();
			// The empty array lets one showList call serve both kinds of repository.
			Date[] dates = repository instanceof ITeamRepository ? ((ITeamRepository)repository).getRootObjectReleaseDates(getSolution().getID()) : new Date[0];
			showList(getSolution().getName(), Arrays.asList(dates));
		}
		catch (Exception ex)
		{
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
