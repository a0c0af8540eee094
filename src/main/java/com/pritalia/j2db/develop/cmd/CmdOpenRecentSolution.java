/*
 * Reads the metadata of every solution in the developer repository, keeps the entry with the
 * highest root object id, and opens it once the current solution is closed. With no solutions, or
 * when closing is refused, nothing is opened.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.SolutionMetaData;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Opens the solution that was added to the repository last.
 */
public class CmdOpenRecentSolution extends DeveloperCmd
{
	public CmdOpenRecentSolution(J2DBDeveloper developer)
	{
		super(developer, "Open recent");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		try
		{
			RootObjectMetaData[] solutions = developer.getDeveloperRepository().getRootObjectMetaDatasForType(IRepository.SOLUTIONS);
			RootObjectMetaData recent = null;
			for (RootObjectMetaData md : solutions)
			{
				// This is a linear scan for the maximum. For ids 3, 9 and 5, recent ends as the
				// entry with id 9. On equal ids the first one seen stays.
				if (recent == null || md.getRootObjectId() > recent.getRootObjectId()) recent = md;
			}
			// Because of the && order, closeSolution runs only when the pick is a
			// SolutionMetaData. So a null pick never closes the open solution.
			if (recent instanceof SolutionMetaData && developer.closeSolution(false, null)) developer.openSolution((SolutionMetaData)recent);
		}
		catch (Exception ex)
		{
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
