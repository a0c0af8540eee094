/*
 * Serializable description of one table: a name, a server name, a table name, an order starting at
 * 0, and a list of ColumnInfo2 columns that starts empty.
 */
package com.pritalia.j2db.server.xmlxport;

import java.io.Serializable;
import java.util.ArrayList;

public class TableDefinition implements Serializable
{
	public String name;
	public String serverName;
	public String tableName;
	public ArrayList<ColumnInfo2> columns;
	public int order;

	public TableDefinition()
	{
		this.name = null;
		this.serverName = null;
		this.tableName = null;
		this.columns = new ArrayList<ColumnInfo2>();
		this.order = 0;
	}
}
