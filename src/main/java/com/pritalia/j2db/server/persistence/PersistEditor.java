package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;

import java.util.List;

/**
 * The local repository of the server as its management beans edit it (flush, compact, remove, activate releases of root objects).
 */
public interface PersistEditor extends IRepository
{
	public List<IRootObject> getActiveRootObjects(int objectTypeId) throws RepositoryException;

	public void flushRootObject(int rootObjectId) throws RepositoryException;

	public void flush() throws RepositoryException;

	public void compactRootObject(int rootObjectId) throws RepositoryException;

	public void removeRootObject(int rootObjectId) throws RepositoryException;

	public void setRootObjectActiveRelease(int rootObjectId, int release) throws RepositoryException;
}
