package com.pritalia.j2db.scripting;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * The environment a client runs its solution's scripts in.
 */
public interface IExecutingEnviroment
{
	/**
	 * Calls the function in the scope with the (java) arguments; the result is handed back as a java value (undefined as null).
	 */
	public Object executeFunction(Function f, Scriptable scope, Scriptable thisObject, Object[] args) throws Exception;

	/**
	 * The scope of the running solution.
	 */
	public SolutionScope getSolutionScope();

	/**
	 * The scope that holds the solution's global methods.
	 */
	public ScriptScope getGlobalScope();

	/**
	 * Drops the scopes; the environment runs no more scripts.
	 */
	public void destroy();
}
