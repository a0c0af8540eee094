/*
 * Mutable state for one run: a modified flag, localized strings keyed first by integer and then by
 * string, UUIDs keyed by string, the set of root object states and the one in progress, free-form
 * properties, import settings and a finished flag.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.persistence.ImportSettings;
import com.pritalia.j2db.util.UUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExportState
{
	final SolutionImportHelper owner;
	public boolean modified;
	public Map<Integer, Map<String, String>> localizedStrings;
	public Map<String, UUID> uuids;
	Set<XmlNamespaceScope> pending;
	Map<String, Set<TableDefinition>> relations;
	public Set<RootObjectState> rootObjects;
	public RootObjectState currentRoot;
	public Map<String, Object> properties;
	public ImportSettings settings;
	public boolean finished;

	protected ExportState(final SolutionImportHelper owner)
	{
		this.owner = owner;
		this.modified = false;
		this.localizedStrings = new HashMap<Integer, Map<String, String>>();
		this.uuids = new HashMap<String, UUID>();
		// Unlike the other collections, pending and relations start null, so code reading them
		// must check for null first.
		this.pending = null;
		this.relations = null;
		this.rootObjects = new HashSet<RootObjectState>();
		this.currentRoot = null;
		this.properties = new HashMap<String, Object>();
		this.settings = new ImportSettings();
		this.finished = false;
	}
}
