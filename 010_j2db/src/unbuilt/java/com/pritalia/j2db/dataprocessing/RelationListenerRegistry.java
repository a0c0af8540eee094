package com.pritalia.j2db.dataprocessing;

/**
 * A simple interface with methods to add and remove relation listeners.
 *
 */
public interface RelationListenerRegistry
{

	/**
	 * Add a relation listener.
	 * @param handler the handler
	 * @see RelationListener
	 */
	public void addRelationListener(RelationListener handler);

	/**
	 * Remove a relation listener.
	 * @param handler the handler
	 * @see RelationListener
	 */
	public void removeRelationListener(RelationListener handler);
}
