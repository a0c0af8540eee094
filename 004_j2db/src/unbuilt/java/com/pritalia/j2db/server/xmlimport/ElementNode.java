/*
 * A node tied to a ColumnInfoLoader, with an id, a label, items keyed by integer and a list of
 * child nodes of the same type.
 */
package com.pritalia.j2db.server.xmlimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ElementNode
{
	final ColumnInfoLoader factory;
	int id;
	String label;
	Map<Integer, Item> items;
	List<ElementNode> children;

	/**
	 * The items map and the children list are created empty, so callers can add to them at once;
	 * id starts at 0 and label at null.
	 */
	private ElementNode(ColumnInfoLoader metadataFactory)
	{
		this.factory = metadataFactory;
		this.id = 0;
		this.label = null;
		this.items = new HashMap<Integer, Item>();
		this.children = new ArrayList<ElementNode>();
	}

	// the second argument is not used
	ElementNode(ColumnInfoLoader metadataFactory, ElementNode other)
	{
		this(metadataFactory);
	}
}
