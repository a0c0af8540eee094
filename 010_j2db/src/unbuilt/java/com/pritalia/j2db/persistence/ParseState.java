/*
 * Holds per-node parse data as package-visible fields that parsing code fills in directly, bound
 * to one repository context.
 */
package com.pritalia.j2db.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * State holder for parsing trees of nodes.
 */
class ParseState
{
	String name;
	String title;
	String description;
	String path;
	List<TreeNode> children;
	boolean resolved;
	int revision;

	ParseState(RepositoryContext repository)
	{
		this.repository=repository;
		this.name = null;
		this.title = null;
		this.description = null;
		this.path = null;
		// The children list starts empty rather than null, so callers can add nodes without a null
		// check.
		this.children = new ArrayList<TreeNode>();
		this.resolved = false;
		this.revision = 1;
	}

	final RepositoryContext repository;
}
