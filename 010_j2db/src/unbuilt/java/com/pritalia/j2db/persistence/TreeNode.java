/*
 * Tree node built during parsing that holds its label entries keyed by integer and its ordered
 * child nodes, bound to one repository context.
 */
package com.pritalia.j2db.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree node holding indexed label entries and child nodes.
 */
class TreeNode
{
	int depth;
	String name;
	Map<Integer, LabelEntry> entries;
	List<TreeNode> children;

	TreeNode(RepositoryContext repository)
	{
		this.repository = repository;
		this.depth = 0;
		this.name = null;
		// Because entries are keyed by integer, a second entry put under the same key replaces the
		// first.
		this.entries = new HashMap<Integer, LabelEntry>();
		this.children = new ArrayList<TreeNode>();
	}

	final RepositoryContext repository;
}
