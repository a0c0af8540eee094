package com.pritalia.j2db.scripting;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The scope of a running solution, below the standard objects: it holds the solution's globals (its global methods and variables).
 */
public class SolutionScope extends ScriptableObject
{
	private static final long serialVersionUID = 1L;

	private final ScriptVariables globals;

	public SolutionScope(Scriptable parent)
	{
		setParentScope(parent);
		globals = new ScriptVariables(this);
	}

	@Override
	public String getClassName()
	{
		return "SolutionScope";
	}

	/**
	 * The scope of the solution's global methods.
	 */
	public ScriptScope getScriptScope()
	{
		return globals;
	}

	/**
	 * The solution's global variables.
	 */
	public ScriptVariables getScriptVariables()
	{
		return globals;
	}
}
