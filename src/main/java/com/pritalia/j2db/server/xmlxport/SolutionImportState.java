/*
 * Per-solution import record using raw collection types: an id starting at -1, name, solution,
 * description, properties, parent reference, a visited set, the root ElementNode and a complete
 * flag.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.persistence.Solution;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SolutionImportState
{
	final XmlSolutionImporter owner;
	int id;
	String name;
	Solution solution;
	String description;
	Map properties;
	SolutionParts parentRef;
	Set visited;
	ElementNode rootNode;
	boolean complete;

	private SolutionImportState(final XmlSolutionImporter owner)
	{
		this.owner = owner;
		this.id = -1;
		this.name = null;
		this.solution = null;
		this.description = null;
		// Properties starts null while visited starts as an empty set, so only properties needs a
		// null check.
		this.properties = null;
		this.parentRef = null;
		this.visited = new HashSet();
		this.rootNode = null;
		this.complete = false;
	}
}
