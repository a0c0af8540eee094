package com.pritalia.j2db.scripting;

import com.pritalia.j2db.persistence.ScriptMethod;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A scope of script methods: each method is compiled from the declaration stored in the repository and kept under its name. Names not
 * found here are looked up in the parent scope (the standard objects).
 */
public class ScriptScope extends ScriptableObject
{
	private static final long serialVersionUID = 1L;

	public ScriptScope(Scriptable parent)
	{
		setParentScope(parent);
	}

	@Override
	public String getClassName()
	{
		return "ScriptScope";
	}

	/**
	 * Compiles the declaration of the method into a function of this scope, stored under the method's name.
	 */
	public Function compileMethod(Context cx, ScriptMethod method)
	{
		Function function = cx.compileFunction(this, method.getDeclaration(), method.getName(), 1, null);
		put(method.getName(), this, function);
		return function;
	}

	/**
	 * The function stored under the name, null when there is none.
	 */
	public Function getFunction(String name)
	{
		Object value = get(name, this);
		return value instanceof Function ? (Function)value : null;
	}
}
