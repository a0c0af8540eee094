package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * Providers services bridging between UUIDs and persists/persist IDs.
 * 
 */
public interface PersistFactory
{
	/**
	 * Returns a new element ID for the given UUID.
	 * 
	 * @throws RepositoryException
	 */
	public int getNewElementID(UUID uuid) throws RepositoryException;

	/**
	 * Creates a persist of the given type with the given element ID and UUID under the given parent.
	 * 
	 * @throws RepositoryException
	 */
	public IPersist createPersist(ISupportChilds parent, int elementID, int typeID, UUID uuid) throws RepositoryException;

	/**
	 * Initializes a clone from its original.
	 */
	public void initClone(IPersist original, IPersist clone) throws RepositoryException;
}
