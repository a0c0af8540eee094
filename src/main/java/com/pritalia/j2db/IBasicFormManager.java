package com.pritalia.j2db;

/**
 * The form manager of a client: shows the forms of the open solution.
 */
public interface IBasicFormManager
{
	public boolean isReady();
}
