package com.pritalia.j2db.util.xmlxport;

import java.util.Map;
import java.util.Set;

import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.util.UUID;

/**
 * A root object of an import: what the export file holds of it.
 */
public class RootObjectImportInfo
{
	public RootObjectInfo info;
	/** the revisions of the root object and its elements per repository the export came from */
	public RevisionInfo revisionInfo;
	/** the revision of each element (by uuid) in the export, for this repository */
	public Map<String, Integer> objectRevisions;
	public Set<GroupInfo> securityInfoSet;
	/** the root object created or loaded for the import */
	public IRootObject rootObject;
	/** true when the root object is not imported */
	public boolean skip;
	/** element id, uuid and name the root object gets in the repository */
	public int id;
	public UUID uuid;
	public String name;
}
