/*
 * Holds one table's name, schema and remarks plus its column records, tied to the MetadataReader
 * that owns it.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.HashSet;
import java.util.Set;

class TableInfo
{

	String tableName;

	String schemaName;

	String remarks;

	Set<ColumnInfo3> columns;

	final MetadataReader owner;

	private TableInfo(MetadataReader owner) {
		this.owner = owner;
		tableName = null;
		schemaName = null;
		remarks = null;
		// ColumnInfo3 does not override equals, so this set keeps each distinct instance once,
		// even if two have the same column name.
		columns = new HashSet<ColumnInfo3>();
	}

	TableInfo(MetadataReader owner, ConstructorMarker marker) {
		this(owner);
	}

}
