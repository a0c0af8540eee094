package com.pritalia.j2db.scripting;

import org.mozilla.javascript.Scriptable;

/**
 * A scope of script variables (and methods): the values are read and set by name, as the data bound components do.
 */
public class ScriptVariables extends ScriptScope
{
	private static final long serialVersionUID = 1L;

	public ScriptVariables(Scriptable parent)
	{
		super(parent);
	}

	/**
	 * The value of the variable, null when there is none.
	 */
	public Object get(String name)
	{
		Object value = get(name, this);
		return value == NOT_FOUND ? null : value;
	}

	/**
	 * Sets the variable, hands back the value it had.
	 */
	public Object put(String name, Object value)
	{
		Object old = get(name);
		put(name, this, value);
		return old;
	}
}
