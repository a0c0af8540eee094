/*
 * Collects the state of one solution under a SolutionImporter: name, version, path, properties,
 * tag set, root element, catalog node, solution object and active flag.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.Solution;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SolutionInfo
{
	final SolutionImporter settings;
	Map properties;
	ElementNode root;
	Set tags;
	CatalogNode node;
	String path;
	Solution solution;
	String name;
	int version;
	boolean active;

	/**
	 * Only tags starts as a live empty set; version is -1, active is false and every other
	 * reference stays null until assigned.
	 */
	private SolutionInfo(SolutionImporter context)
	{
		settings = context;
		this.version = -1;
		this.name = null;
		this.solution = null;
		this.path = null;
		this.properties = null;
		this.node = null;
		this.tags = new HashSet();
		this.root = null;
		active = false;
	}

	// the second argument is not used
	SolutionInfo(SolutionImporter context, SolutionInfo other)
	{
		this(context);
	}

}
