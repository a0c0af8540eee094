package com.pritalia.j2db.persistence;

/**
 * Where a name is looked for when it is validated: the kind of element (an IRepository type id) and, where names are
 * unique within something smaller than the solution, that thing (a form, a table, or Boolean.TRUE for the global
 * scope).
 */
public class ValidatorSearchContext
{
	private final Object object;
	private final int type;

	public ValidatorSearchContext(int type)
	{
		this(null, type);
	}

	public ValidatorSearchContext(Object object, int type)
	{
		this.object = object;
		this.type = type;
	}

	public Object getObject()
	{
		return object;
	}

	public int getType()
	{
		return type;
	}
}
