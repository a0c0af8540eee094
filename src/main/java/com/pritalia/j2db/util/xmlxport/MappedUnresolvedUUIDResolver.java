package com.pritalia.j2db.util.xmlxport;

import java.util.HashMap;
import java.util.Map;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;

/**
 * Keeps the uuids that element properties refer to during an import, by element id, revision and property (content) id,
 * until the referred elements have ids of their own.
 */
public class MappedUnresolvedUUIDResolver implements IUnresolvedUUIDResolver
{
	private final Map<String, UUID> uuids = new HashMap<String, UUID>();

	public void add(int elementId, int revision, int contentId, UUID uuid)
	{
		uuids.put(key(elementId, revision, contentId), uuid);
	}

	public UUID resolve(int elementId, int revision, int contentId) throws RepositoryException
	{
		return uuids.get(key(elementId, revision, contentId));
	}

	private static String key(int elementId, int revision, int contentId)
	{
		return elementId + "." + revision + "." + contentId;
	}
}
