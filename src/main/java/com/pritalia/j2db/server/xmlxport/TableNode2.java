/*
 * Table record with names, a data source and an SQL name, a list of ElementNode nodes, an exported
 * flag starting false and a level starting at 1; it is built only through its private constructor.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.ArrayList;
import java.util.List;

class TableNode2
{
	final ElementOwner owner;
	String name;
	String serverName;
	String dataSource;
	String sqlName;
	List<ElementNode> nodes;
	boolean exported;
	int level;

	private TableNode2(ElementOwner owner)
	{
		this.owner = owner;
		this.name = null;
		this.serverName = null;
		this.dataSource = null;
		this.sqlName = null;
		this.nodes = new ArrayList<ElementNode>();
		this.exported = false;
		this.level = 1;
	}
}
