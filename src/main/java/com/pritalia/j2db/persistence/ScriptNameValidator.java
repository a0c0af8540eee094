package com.pritalia.j2db.persistence;

import com.pritalia.j2db.FlattenedSolution;

import java.util.Iterator;

/**
 * Checks the names of scripts and other named elements of a solution (with its modules): finds an element of the
 * same kind with the same name in the same scope.
 */
public class ScriptNameValidator implements IValidateName
{
	private final FlattenedSolution flattenedSolution;

	public ScriptNameValidator(FlattenedSolution flattenedSolution)
	{
		this.flattenedSolution = flattenedSolution;
	}

	/**
	 * @param skipId the element id of the element being named (not a duplicate of itself)
	 * @return another element of the context's type with the name in the context's scope, null when there is none
	 */
	public Object findDuplicate(String name, int skipId, ValidatorSearchContext context)
	{
		if (name == null) return null;
		for (Iterator<IPersist> it = flattenedSolution.getAllObjectsAsList().iterator(); it.hasNext();)
		{
			IPersist p = it.next();
			if (p.getID() == skipId || p.getTypeID() != context.getType()) continue;
			if (!inScope(p, context.getObject())) continue;
			if (p instanceof ISupportName && name.equals(((ISupportName)p).getName())) return p;
		}
		return null;
	}

	/**
	 * An element is in the scope of a form or table when that is its parent; Boolean.TRUE is the solution's global
	 * scope; no scope object means the whole solution.
	 */
	private static boolean inScope(IPersist p, Object scope)
	{
		if (scope == null) return true;
		if (Boolean.TRUE.equals(scope)) return p.getParent() instanceof Solution;
		if (scope instanceof IPersist) return p.getParent() == scope;
		return true;
	}
}
