/*
 * Holds an owning RelationRepository with a name and alias, both null at first, and an initially
 * empty set of RelationItem objects.
 */
package com.pritalia.j2db.persistence;

import java.util.HashSet;
import java.util.Set;

class RelationState
{
	final RelationRepository owner;
	String name = null;
	String alias = null;
	Set<RelationItem> items = new HashSet<RelationItem>();

	RelationState(RelationRepository repository)
	{
		this.owner = repository;
	}
}
