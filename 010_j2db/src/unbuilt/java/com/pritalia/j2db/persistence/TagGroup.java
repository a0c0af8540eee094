/*
 * Named, labelled set of tag strings bound to one validation context; the set drops duplicate
 * tags.
 */
package com.pritalia.j2db.persistence;

import java.util.HashSet;
import java.util.Set;

/**
 * Tag group holder.
 */
class TagGroup
{
	TagGroup(ValidationContext repository)
	{
		this.repository=repository;
		this.name = null;
		this.label = null;
		this.tags = new HashSet<String>();
	}

	String name;
	String label;
	Set<String> tags;

	final ValidationContext repository;
}
