package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Solution;

/**
 * The form manager as the client drives it: it hears when a solution opens and closes.
 */
public interface IFormManagerInternal extends IBasicFormManager
{
	public void solutionLoaded(Solution solution);

	public void solutionClosed();
}
