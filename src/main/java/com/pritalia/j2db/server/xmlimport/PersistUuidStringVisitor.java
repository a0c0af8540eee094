/*
 * A visitor that returns Boolean.TRUE for the first persist whose UUID, converted to a string,
 * equals the given string, and CONTINUE_TRAVERSAL for every other persist.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

class PersistUuidStringVisitor implements IPersistVisitor
{
	final ServerSecurityAccess owner;
	private final String uuidString;

	PersistUuidStringVisitor(ServerSecurityAccess owner, String uuidString)
	{
		this.owner = owner;
		this.uuidString = uuidString;
	}

	public Object visit(IPersist o)
	{
		return (uuidString.equals(o.getUUID().toString())) ? Boolean.TRUE : CONTINUE_TRAVERSAL;
	}
}
