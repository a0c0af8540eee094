/*
 * A visitor that matches the persist whose UUID equals the given one, returning TRUE if its type
 * id is 3 and FALSE otherwise; every other persist gets CONTINUE_TRAVERSAL.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.util.UUID;

class PersistUuidVisitor implements IPersistVisitor
{
	final ServerSecurityAccess owner;
	private final UUID uuid;

	PersistUuidVisitor(ServerSecurityAccess owner, UUID uuid)
	{
		this.owner = owner;
		this.uuid = uuid;
	}

	public Object visit(IPersist o)
	{
		return (uuid.equals(o.getUUID())) ? ((o.getTypeID() == 3) ? Boolean.TRUE : Boolean.FALSE) : CONTINUE_TRAVERSAL;
	}
} // end of class PersistUuidVisitor
