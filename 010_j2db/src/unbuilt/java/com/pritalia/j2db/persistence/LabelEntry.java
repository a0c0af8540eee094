package com.pritalia.j2db.persistence;

/**
 * Indexed label entry of a tree node.
 *
 */
class LabelEntry
{
	int index;
	String label;

	LabelEntry(RepositoryContext repository)
	{
		this.repository=repository;
		this.index = 0;
		this.label = null;
	}

	final RepositoryContext repository;
}
