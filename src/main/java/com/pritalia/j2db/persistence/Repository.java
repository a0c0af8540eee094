package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.util.List;

/**
 * The repository as the developer changes it: root objects are created, saved and closed; a repository shared
 * through a multi-developer server knows that server's address and id.
 */
public interface Repository extends IDeveloperRepository
{
	public IRootObject createNewRootObject(String name, int objectTypeId) throws RepositoryException;

	public void updateRootObject(IRootObject rootObject) throws RepositoryException;

	public void flushAllCachedData() throws RepositoryException;

	/**
	 * @return the active releases of the root objects of the given type
	 */
	public List<IRootObject> getActiveRootObjects(int objectTypeId) throws RepositoryException;

	public void close() throws RepositoryException;

	/**
	 * @return the multi-developer id of the repository, null when it is not shared through a multi-developer server
	 */
	public UUID getMultiDeveloperUUID() throws RepositoryException;

	/**
	 * @return host:port of the multi-developer server
	 */
	public String getMultiDeveloperAddress() throws RepositoryException;

	/**
	 * @return whether the multi-developer server connects back to the developers
	 */
	public boolean getMultiDeveloperTwoWay() throws RepositoryException;
}
