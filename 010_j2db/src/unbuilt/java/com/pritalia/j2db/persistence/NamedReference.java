/*
 * Name and value pair bound to one fixed solution context; both strings start null.
 */
package com.pritalia.j2db.persistence;

class NamedReference
{
	String name;
	String value;

	NamedReference(SolutionContext target)
	{
		this.target = target;
		this.name = null;
		this.value = null;
	}

	final SolutionContext target;
}
