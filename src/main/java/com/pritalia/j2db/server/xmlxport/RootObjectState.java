/*
 * Per-root-object record holding the root object, its UUID, name and order, a node holder, a table
 * index map, referenced XML elements, counts keyed by string, and an exported flag.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.util.UUID;

import java.util.Map;
import java.util.Set;

public class RootObjectState
{
	final SolutionImportHelper owner;
	public boolean exported;
	public IRootObject root;
	public int order;
	public UUID uuid;
	public String name;
	public NodeHolder node;
	public TableIndexMap indexes;
	public Set<XmlElement> references;
	Map<String, Integer> counts;

	/**
	 * Only the exported flag (false) and order (-1) get real starting values. Every reference,
	 * including the collections, starts null and must be set before use.
	 */
	protected RootObjectState(final SolutionImportHelper owner)
	{
		this.owner = owner;
		this.exported = false;
		this.root = null;
		this.order = -1;
		this.uuid = null;
		this.name = null;
		this.node = null;
		this.indexes = null;
		this.references = null;
		this.counts = null;
	}
}
