/*
 * Groups per-catalog state for a SolutionImporter: session, task, handle and view sets, an index,
 * an attribute map and a header. Every field except settings starts null, so callers must assign
 * them before use.
 */
package com.pritalia.j2db.server.xmlimport;

import java.util.Map;
import java.util.Set;

class CatalogNode
{
	final SolutionImporter settings;
	Set<ClientSession> sessions;
	Set<MediaData> tasks;
	Set<Object> handles;
	Set<TableInfo> views;
	TableIndex index;
	Map<String, Set> attributes;
	ViewInfo header;

	private CatalogNode(SolutionImporter context)
	{
		settings = context;
		sessions = null;
		tasks = null;
		handles = null;
		views = null;
		index = null;
		attributes = null;
		header = null;
	}

	// the second argument is not used
	CatalogNode(SolutionImporter context, CatalogNode other)
	{
		this(context);
	}

}
