package com.pritalia.j2db.server.support;

import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;

/**
 * The team repository as the cluster-wide calls of the server (ClusterSyncHandler) use it: the calls another server of the cluster makes
 * after it changed the repository drop, reload or mark the root objects that this server keeps in memory. The server's repository
 * (CompactingRepository) is one.
 */
public interface ConnectionFactory2
{
	/**
	 * Drop every root object kept in memory; the next use reads it from the repository again.
	 */
	void flush();

	/**
	 * Read the root object again from the repository, dropping the copy kept in memory.
	 */
	void reloadRootObject(int rootObjectId) throws RepositoryException;

	/**
	 * Write the root object's changes kept in memory back to the repository.
	 */
	void flushRootObject(int rootObjectId) throws RepositoryException;

	/**
	 * Mark the root object as changed now by the user with the id.
	 */
	void touchRootObject(int rootObjectId, int userId) throws RepositoryException;

	IRootObject getActiveRootObject(int rootObjectId) throws RepositoryException;
}
