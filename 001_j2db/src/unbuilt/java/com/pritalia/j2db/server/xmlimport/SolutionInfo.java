/*
 * Describes one solution entry: id, name, Solution object, path, tables, a SolutionData, children
 * and a ServerNode parent. The id starts at -1 and loaded at false until filled in. Children
 * starts as an empty set, while the other references start null.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.Solution;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SolutionInfo
{
	final ServerContext2 context;
	int id;
	String name;
	Solution solution;
	String path;
	Map tables;
	SolutionData info;
	Set children;
	ServerNode parent;
	boolean loaded;

	private SolutionInfo(ServerContext2 context)
	{
		this.context = context;
		this.id = -1;
		this.name = null;
		this.solution = null;
		this.path = null;
		this.tables = null;
		this.info = null;
		this.children = new HashSet();
		this.parent = null;
		this.loaded = false;
	}

	// package access to the private constructor, the second argument is not used
	SolutionInfo(ServerContext2 context, SolutionInfo unused)
	{
		this(context);
	}
}
