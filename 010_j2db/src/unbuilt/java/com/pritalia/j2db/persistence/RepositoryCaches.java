/*
 * Holds in-memory maps keyed by name or type, plus enabled and dirty flags, for one
 * SolutionImporter. The constructor creates every map empty and sets both flags false, so no map
 * field is null unless it is reassigned later.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for in-memory caches.
 * 
 */
public class RepositoryCaches
{

	protected RepositoryCaches(final SolutionImporter context)
	{
		this.persistenceContext = context;
		this.enabled = false;
		this.uuidsByName = new HashMap<String, UUID>();
		this.entriesByName = new HashMap<String, PersistEntry>();
		this.mapsByType = new HashMap<Integer, Map>();
		this.stylesByName = new HashMap<String, Style>();
		this.dirty = false;
		this.idsByName = new HashMap<String, Integer>();
		this.lookup = new LookupHolder();
		this.extras = new HashMap();
	}

	final SolutionImporter persistenceContext;
	boolean enabled;
	Map<String, PersistEntry> entriesByName;
	Map<String, Integer> idsByName;
	boolean dirty;
	LookupHolder lookup;
	Map<String, UUID> uuidsByName;
	Map<Integer, Map> mapsByType;
	Map extras;
	Map<String, Style> stylesByName;
}
