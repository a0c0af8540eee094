/*
 * Visitor that searches a persist hierarchy for a direct child with the given UUID and returns
 * that child once found.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * Recursive lookup for sub-element by UUID.
 */
class ChildLookupVisitor implements IPersistVisitor
{
	ChildLookupVisitor(UUID uuid)
	{
		this.uuid = uuid;
	}

	public Object visit(IPersist persist)
	{
		if (persist instanceof ISupportChilds)
		{
			IPersist child = ((ISupportChilds)persist).getChild(uuid);
			if (child != null)
			{
				return child;
			}
			// No match at this node, so the walk goes on into its children.
			return CONTINUE_TRAVERSAL;
		}
		// Nodes that cannot hold children are not searched below.
		return CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
	}

	final UUID uuid;
}
