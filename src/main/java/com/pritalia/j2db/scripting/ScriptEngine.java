package com.pritalia.j2db.scripting;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;

import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Runs a solution's scripts in Rhino: the solution's global methods, compiled from their declarations, live in the global scope of the
 * solution scope, whose parent holds the standard objects.
 */
public class ScriptEngine implements IExecutingEnviroment
{
	private SolutionScope solutionScope;

	public ScriptEngine(Solution solution)
	{
		Context cx = Context.enter();
		try
		{
			solutionScope = new SolutionScope(cx.initStandardObjects());
			for (Iterator<IPersist> it = solution.getObjects(IRepository.METHODS); it.hasNext();)
			{
				solutionScope.getScriptScope().compileMethod(cx, (ScriptMethod)it.next());
			}
		}
		finally
		{
			Context.exit();
		}
	}

	public SolutionScope getSolutionScope()
	{
		return solutionScope;
	}

	public ScriptScope getGlobalScope()
	{
		return solutionScope.getScriptScope();
	}

	public Object executeFunction(Function f, Scriptable scope, Scriptable thisObject, Object[] args) throws Exception
	{
		Context cx = Context.enter();
		try
		{
			Object[] jsArgs = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < jsArgs.length; i++)
			{
				jsArgs[i] = Context.javaToJS(args[i], scope);
			}
			Object result = f.call(cx, scope, thisObject, jsArgs);
			if (result instanceof Wrapper) return ((Wrapper)result).unwrap();
			if (result == Undefined.instance) return null;
			if (result instanceof CharSequence) return result.toString();
			return result;
		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * True while a script is suspended (in a debugger); this engine runs its scripts through, so it never is.
	 */
	public boolean isSuspended()
	{
		return false;
	}

	public void destroy()
	{
		solutionScope = null;
	}
}
