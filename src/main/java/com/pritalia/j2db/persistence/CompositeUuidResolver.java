/*
 * Maps a legacy numeric id to a UUID by asking a list of resolvers in order and taking the first
 * real answer.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;

import java.util.Iterator;
import java.util.List;

public class CompositeUuidResolver implements IUnresolvedUUIDResolver
{
	private List resolvers;

	public CompositeUuidResolver(List resolvers)
	{
		this.resolvers = resolvers;
	}

	public UUID resolve(int legacyUuid, int typeId, int parentId) throws RepositoryException
	{
		for (Iterator i = resolvers.iterator(); i.hasNext();)
		{
			IUnresolvedUUIDResolver resolver = (IUnresolvedUUIDResolver)i.next();
			// A RepositoryException from any resolver ends the loop and propagates, so later
			// resolvers are not tried.
			UUID uuid = resolver.resolve(legacyUuid, typeId, parentId);
			// Null and the UNRESOLVED_UUID marker both count as no answer, so the next resolver is
			// asked.
			if (uuid != null && !uuid.equals(IRepository.UNRESOLVED_UUID))
			{
				return uuid;
			}
		}
		// An empty list, or a list where no resolver answers, yields the marker, never null.
		return IRepository.UNRESOLVED_UUID;
	}

}
