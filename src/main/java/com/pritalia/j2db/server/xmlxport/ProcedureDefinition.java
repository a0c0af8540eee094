/*
 * Named procedure with a title and a set of keywords; the set drops duplicate keywords and starts
 * empty.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.HashSet;
import java.util.Set;

class ProcedureDefinition
{
	final ProcedureOwner owner;
	String name;
	String title;
	Set<String> keywords;

	private ProcedureDefinition(final ProcedureOwner owner)
	{
		this.owner = owner;
		this.name = null;
		this.title = null;
		this.keywords = new HashSet<String>();
	}
}
