/*
 * Named database table as clients see it: its sql name, server, catalog, schema, data source
 * string and a numeric table type.
 */
package com.pritalia.j2db.persistence;

/**
 * A database table.
 */
public interface ITable extends ISupportName
{
	public String getSQLName();

	public String getServerName();

	public String getCatalog();

	public String getSchema();

	public String getDataSource();

	public int getTableType();
}
