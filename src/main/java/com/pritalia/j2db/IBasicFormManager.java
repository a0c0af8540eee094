package com.pritalia.j2db;

/**
 * The form manager of a client: shows the forms of the open solution.
 */
public interface IBasicFormManager
{
	public boolean isReady();

	/**
	 * The form (or its controller) shown to the user now, null when none is.
	 */
	public Object getCurrentForm();
}
