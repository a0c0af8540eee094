package com.pritalia.j2db.persistence;

import java.util.Iterator;

/**
 * Lookup object for relations.
 */
public interface RelationProvider
{
	/**
	 * Get all relations that start from the given primary table.
	 * 
	 * @param primaryTable the primary table.
	 * @param includeMissingRelations <code>true</code> if missing relations are included
	 * @param allRelations <code>true</code> if all relations are included
	 * @return the relations.
	 * @throws RepositoryException 
	 */
	Iterator<Relation> getRelations(ITable primaryTable, boolean includeMissingRelations, boolean allRelations) throws RepositoryException;

	/**
	 * Get the relation with the specified name.
	 * 
	 * @param name the name
	 * @return the relation
	 */
	Relation getRelation(String name);

}
