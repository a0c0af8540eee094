package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.SortedList;

/**
 * Channel for solution handling.
 */
public interface SolutionChannel extends InfoChannel
{
	/**
	 * Sort or select the given solutions.
	 *
	 * @param sortedlist the sorted solutions.
	 *
	 * @return the solutions to use.
	 */
	SortedList sortSolutions(SortedList sortedlist);

	/**
	 * Check if the solution is valid.
	 *
	 * @param solution the solution.
	 *
	 * @return true if the solution is valid, else false.
	 */
	boolean isValidSolution(Solution solution);

	/**
	 * Get the solution name.
	 *
	 * @param solution the solution.
	 *
	 * @return the name of the solution.
	 */
	String getSolutionName(Solution solution);
}
