/*
 * Namespace record with a prefix, URI and location, plus the names declared under it, bound to the
 * ServerSpecReader that owns it.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.HashSet;
import java.util.Set;

public class XmlNamespaceScope {

	public String prefix;

	public String uri;

	public String location;

	public Set<String> declaredNames;

	final ServerSpecReader owner;

	public XmlNamespaceScope(ServerSpecReader owner) {
		this.owner = owner;
		prefix = null;
		uri = null;
		location = null;
		declaredNames = new HashSet<String>();
	}

}
