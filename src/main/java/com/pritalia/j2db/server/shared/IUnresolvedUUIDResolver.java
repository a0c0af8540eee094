package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.UUID;

/**
 * Resolves the UUID of a repository element known only by its (owner, context, element) ids.
 */
public interface IUnresolvedUUIDResolver
{
	public UUID resolve(int ownerId, int contextId, int objectId) throws RepositoryException;
}
