package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A repository that can be changed: gives out element ids and deletes elements.
 */
public interface IDeveloperRepository extends IRepository
{
	/**
	 * @param uuid the UUID of the new element, null when it has none yet
	 * @return a new element id
	 */
	public int getNewElementID(UUID uuid) throws RepositoryException;

	public void deleteObject(IPersist persist) throws RepositoryException;
}
