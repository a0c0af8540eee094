/*
 * Serializable table description holding name, data source, catalog, a position that defaults to
 * 0, and a column list that starts empty.
 */
package com.pritalia.j2db.persistence.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

public class TableDefinition implements Serializable
{
	public String name = null;
	public String dataSource = null;
	public String catalog = null;
	public ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	public int position = 0;
}
