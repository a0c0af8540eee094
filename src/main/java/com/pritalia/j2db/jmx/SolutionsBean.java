/*
 * Exposes management operations over the solutions held in the application server's local
 * repository: listing their metadata, and flushing, compacting, deleting or switching the active
 * release of a solution. Each operation fetches the repository from ApplicationServerRegistry on
 * every call and works on root objects of type 43. Failures are logged through Debug.error instead
 * of being thrown, so callers see only a null result from getSolutions or no effect.
 * Single-solution operations look up the active root object by name and do nothing when none is
 * found. flush and flushAll hold the editor's monitor while flushing.
 */
package com.pritalia.j2db.jmx;

import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.persistence.PersistEditor;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;

public class SolutionsBean implements SolutionsMXBean
{

	public SolutionsBean()
	{
	}

	@Override
	public SolutionData[] getSolutions()
	{
		// Calling getHandlers initializes TransactionData, whose static block installs a non-null
		// array, so handlers is non-null here unless setHandlers(null) was called.
		XmlTraceHandler[] handlers = TransactionData.getHandlers();
		IRepository rep = ((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository();
		try
		{
			RootObjectMetaData[] sols = rep.getRootObjectMetaDatasForType(43);
			SolutionData[] sds = new SolutionData[sols.length];
			// without handlers the bounds check before the first element is skipped
			boolean checkBounds = handlers != null;
			int i = 0;
			// The loop alternates one bounds check with one element: with two solutions it checks
			// 0<2, fills sds[0], checks 1<2, fills sds[1], then returns when i reaches 2.
			while (true)
			{
				if (checkBounds)
				{
					if (i >= sds.length)
					{
						return sds;
					}
					checkBounds = false;
				}
				else
				{
					SolutionMetaData solutionMetaData = (SolutionMetaData)sols[i];
					sds[i] = new SolutionData(solutionMetaData.getName(), solutionMetaData.getActiveRelease(), solutionMetaData.getLatestRelease(),
						solutionMetaData.getSolutionType());
					i++;
					checkBounds = true;
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		// Reached only after a caught exception, so null signals that the listing failed.
		return null;

	}

	@Override
	public void flushAll()
	{
		XmlTraceHandler[] handlers = TransactionData.getHandlers();
		PersistEditor editor = (PersistEditor)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository();
		try
		{
			// The active solutions are collected into an array before locking, and the loop walks
			// that array.
			Solution[] solutions = editor.getActiveRootObjects(43).toArray(new Solution[0]);
			// Flushing runs under the editor's monitor, the same lock that flush(String) takes.
			synchronized (editor)
			{
				// without handlers the bounds check before the first element is skipped
				boolean checkBounds = handlers != null;
				int i = 0;
				while (true)
				{
					if (checkBounds)
					{
						if (i >= solutions.length)
						{
							return;
						}
						checkBounds = false;
					}
					else
					{
						Solution solution = solutions[i];
						editor.flushRootObject(solution.getSolutionID());
						i++;
						checkBounds = true;
					}
				}
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
	}

	@Override
	public void flush(String name)
	{
		try
		{
			PersistEditor editor = (PersistEditor)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository();
			// An unknown name is a silent no-op.
			Solution solution = (Solution)editor.getActiveRootObject(name, 43);
			if (solution != null)
			{
				synchronized (editor)
				{
					editor.flushRootObject(solution.getSolutionID());
				}
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
	}

	@Override
	public void compact(String name)
	{
		try
		{
			PersistEditor editor = (PersistEditor)ApplicationServerRegistry.get().getLocalRepository();
			Solution solution = (Solution)editor.getActiveRootObject(name, 43);
			if (solution != null)
			{
				editor.compactRootObject(solution.getSolutionID());
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
	}

	@Override
	public void delete(String name)
	{
		try
		{
			PersistEditor editor = (PersistEditor)ApplicationServerRegistry.get().getLocalRepository();
			Solution solution = (Solution)editor.getActiveRootObject(name, 43);
			if (solution != null)
			{
				editor.removeRootObject(solution.getSolutionID());
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
	}

	@Override
	public void activateRelease(String name, int release)
	{
		try
		{
			PersistEditor editor = (PersistEditor)ApplicationServerRegistry.get().getLocalRepository();
			Solution solution = (Solution)editor.getActiveRootObject(name, 43);
			if (solution != null)
			{
				editor.setRootObjectActiveRelease(solution.getSolutionID(), release);
				// After the release is switched, the active root object is fetched again by ID and
				// marked as modified.
				editor.getActiveRootObject(solution.getSolutionID()).updateLastModifiedTime();
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
	}

}
