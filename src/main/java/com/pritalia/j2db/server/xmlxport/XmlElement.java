/*
 * Tree node with a name, text value and a set of child references, bound to the ValueMapReader
 * that owns it.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.HashSet;
import java.util.Set;

public class XmlElement {

	public String name;

	public String value;

	public Set<XmlElementRef> children;

	final ValueMapReader owner;

	public XmlElement(ValueMapReader owner) {
		this.owner = owner;
		name = null;
		value = null;
		children = new HashSet<XmlElementRef>();
	}

}
