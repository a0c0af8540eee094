/*
 * Bundles the lookup state that one repository importer keeps while it works. The state lives in
 * package-visible fields that importer code reads and writes directly, since the class has no
 * methods of its own.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.persistence.datamodel.TableDefinition;
import com.pritalia.j2db.util.UUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cached lookup state of a repository importer.
 */
public class RepositoryCache
{
	/**
	 * Default constructor.
	 *
	 * @param importer the current root importer.
	 */
	protected RepositoryCache(RepositoryImporter importer)
	{
		// root is final, so each cache belongs to one importer for its whole life.
		this.root = importer;
		this.loaded = false;
		this.valuesByVersion = new HashMap<>();
		this.uuidsByName = new HashMap<>();
		// pending and columnsByTable start null, unlike the other collections, so readers must
		// check for null first.
		this.pending = null;
		this.columnsByTable = null;
		this.entries = new HashSet<>();
		this.current = null;
		this.indexesByName = new HashMap<>();
		this.metaCache = new LookupHolder();
		this.dirty = false;
	}

	boolean loaded;
	Map<Integer, Map<String, String>> valuesByVersion;
	Map<String, UUID> uuidsByName;
	Set<ServerState> pending;
	Map<String, Set<TableDefinition>> columnsByTable;
	Set<DataModelEntry> entries;
	DataModelEntry current;
	Map<String, Integer> indexesByName;
	LookupHolder metaCache;
	boolean dirty;

	final RepositoryImporter root;
}
