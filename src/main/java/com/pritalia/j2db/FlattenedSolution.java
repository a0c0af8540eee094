package com.pritalia.j2db;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.util.Debug;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The solution with its modules flattened into one; the client classes of this build read its static flags.
 */
public class FlattenedSolution
{
	public static int flowFlag;
	public static int controlFlag;

	private final Solution solution;
	private Solution[] modules;

	public FlattenedSolution(Solution solution)
	{
		this.solution = solution;
	}

	public Solution getSolution()
	{
		return solution;
	}

	/**
	 * @return the modules of the solution and of its modules, read from the repository once
	 */
	public synchronized Solution[] getModules()
	{
		if (modules == null)
		{
			Map<String, Solution> found = new LinkedHashMap<String, Solution>();
			try
			{
				if (solution != null) solution.getReferencedModulesRecursive(found);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
			found.remove(solution == null ? null : solution.getName());
			modules = found.values().toArray(new Solution[found.size()]);
		}
		return modules;
	}
}
