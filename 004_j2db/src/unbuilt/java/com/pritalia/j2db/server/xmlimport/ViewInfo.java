/*
 * Holds view data for a ColumnInfoLoader: name, title, label, caption, an ordered list of element
 * nodes, a visibility flag and a depth.
 */
package com.pritalia.j2db.server.xmlimport;

import java.util.ArrayList;
import java.util.List;

class ViewInfo
{
	final ColumnInfoLoader factory;
	String name;
	String title;
	String label;
	String caption;
	List<ElementNode> elements;
	boolean visible;
	int depth;

	/**
	 * A new view starts hidden with depth 1 and an empty element list, while its four text fields
	 * stay null until assigned.
	 */
	private ViewInfo(ColumnInfoLoader metadataFactory)
	{
		this.factory = metadataFactory;
		this.name = null;
		this.title = null;
		this.label = null;
		this.caption = null;
		this.elements = new ArrayList<ElementNode>();
		this.visible = false;
		this.depth = 1;
	}

	// the second argument is not used
	ViewInfo(ColumnInfoLoader metadataFactory, ViewInfo other)
	{
		this(metadataFactory);
	}
}
