/*
 * Groups lookup state for the import package: maps from names to UUIDs, solution infos, styles and
 * sequence indexes, views keyed by an integer, a resolver for unresolved UUIDs, an untyped extras
 * map, and loaded and dirty flags that both start false. The constructor only creates the empty
 * maps and the resolver. Other package code fills and reads the fields directly, since none of
 * them are private.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.xmlxport.MappedUnresolvedUUIDResolver;

import java.util.HashMap;
import java.util.Map;

class MetadataCache
{
	final ServerContext2 context;
	boolean loaded;
	Map<String, UUID> uuidsByName;
	Map<String, SolutionInfo> solutionInfos;
	Map<Integer, Map> viewsByType;
	Map<String, Style> stylesByName;
	boolean dirty;
	Map<String, Integer> sequenceIndexes;
	MappedUnresolvedUUIDResolver uuidResolver;
	Map extras;

	private MetadataCache(ServerContext2 context)
	{
		this.context = context;
		this.loaded = false;
		this.uuidsByName = new HashMap<String, UUID>();
		this.solutionInfos = new HashMap<String, SolutionInfo>();
		this.viewsByType = new HashMap<Integer, Map>();
		this.stylesByName = new HashMap<String, Style>();
		this.dirty = false;
		this.sequenceIndexes = new HashMap<String, Integer>();
		this.uuidResolver = new MappedUnresolvedUUIDResolver();
		this.extras = new HashMap();
	}

	// package access to the private constructor, the second argument is not used
	MetadataCache(ServerContext2 context, MetadataCache unused)
	{
		this(context);
	}
}
