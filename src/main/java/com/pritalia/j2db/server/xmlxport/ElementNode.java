/*
 * Tree node holding a name, a depth starting at 0, child references keyed by integer id and an
 * ordered list of child nodes; the constructor is private, so instances come only from code inside
 * this class.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ElementNode
{
	final ElementOwner owner;
	int depth;
	String name;
	Map<Integer, ElementRef> childrenById;
	List<ElementNode> childNodes;

	private ElementNode(ElementOwner owner)
	{
		this.owner = owner;
		this.depth = 0;
		this.name = null;
		this.childrenById = new HashMap<Integer, ElementRef>();
		this.childNodes = new ArrayList<ElementNode>();
	}
}
