package com.pritalia.j2db.util.xmlxport;

/**
 * A root object of an import: what the export file holds of it.
 */
public class RootObjectImportInfo
{
	public RootObjectInfo info;
}
