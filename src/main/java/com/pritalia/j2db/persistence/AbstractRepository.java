package com.pritalia.j2db.persistence;

import java.util.HashMap;
import java.util.Map;

import com.pritalia.j2db.util.UUID;

/**
 * Base of the repositories.
 */
public abstract class AbstractRepository extends AbstractPersistFactory implements IRepository
{
	private final Map<String, String> mimeTypes = new HashMap<String, String>();

	public abstract UUID getRepositoryUUID() throws RepositoryException;

	public abstract byte[] getMediaBlob(int blobId) throws RepositoryException;

	/**
	 * @return the enabled and valid server with the name, null when there is none
	 */
	public abstract IServer getServer(String name);

	/**
	 * Add mime types by file extension, as read from the mime type configuration of the server.
	 */
	public void registerMimeTypes(Map<String, String> types)
	{
		if (types == null) return;
		synchronized (mimeTypes)
		{
			mimeTypes.putAll(types);
		}
	}

}
