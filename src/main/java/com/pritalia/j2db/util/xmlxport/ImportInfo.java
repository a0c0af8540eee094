package com.pritalia.j2db.util.xmlxport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.pritalia.j2db.util.UUID;

/**
 * What an import engine read from an export file and what the import collects while importing it.
 */
public class ImportInfo
{
	/** the root object the export was made of */
	public RootObjectImportInfo main;
	public Set<RootObjectImportInfo> rootObjectInfoSet = new LinkedHashSet<RootObjectImportInfo>();
	public Set<UserInfo> userInfoSet = new HashSet<UserInfo>();
	/** server name -> its table definitions */
	public Map<String, Set<TableDef>> databaseInfoMap = new HashMap<String, Set<TableDef>>();
	/** server name -> the table meta data */
	public Map<String, Set<MetadataDef>> metadataMap;
	/** true when the root objects get new uuids */
	public boolean cleanImport;
	/** uuid in the file -> new uuid (clean import) */
	public Map<String, UUID> cleanImportUUIDMap = new HashMap<String, UUID>();
	/** blob (media) uuid -> its data or its new id */
	public Map<String, Object> blobIdMap = new HashMap<String, Object>();
	/** object type id -> (name in the file -> name to use) */
	public Map<Integer, Map<String, String>> substitutionMap = new HashMap<Integer, Map<String, String>>();
	public boolean isProtected;
	/** the uuids that imported element properties refer to */
	public MappedUnresolvedUUIDResolver uuidResolver = new MappedUnresolvedUUIDResolver();
}
