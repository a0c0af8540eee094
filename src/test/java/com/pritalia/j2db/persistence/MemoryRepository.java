package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A repository of test solutions: gives out element ids, holds nothing else.
 */
public class MemoryRepository extends AbstractRepository
{
	public byte[] getMediaBlob(int blobId)
	{
		return null;
	}

	public IRootObject getActiveRootObject(int id)
	{
		return null;
	}

	public IRootObject getActiveRootObject(String name, int type)
	{
		return null;
	}

	public IServer getServer(String name)
	{
		return null;
	}

	public RootObjectMetaData getRootObjectMetaData(UUID uuid)
	{
		return null;
	}

	public RootObjectMetaData getRootObjectMetaData(int id)
	{
		return null;
	}

	public RootObjectMetaData getRootObjectMetaData(String name, int type)
	{
		return null;
	}

	public RootObjectMetaData[] getRootObjectMetaDatas()
	{
		// An empty array rather than null, so a caller that loops over the result sees zero
		// entries instead of failing.
		return new RootObjectMetaData[0];
	}

	public RootObjectMetaData[] getRootObjectMetaDatasForType(int type)
	{
		return new RootObjectMetaData[0];
	}

	public UUID getRepositoryUUID()
	{
		return null;
	}

	public String[] getServerNames(boolean sort)
	{
		return new String[0];
	}
}
