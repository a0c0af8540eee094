package com.pritalia.j2db.persistence;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pritalia.j2db.util.UUID;

/**
 * Base of the repositories.
 */
public abstract class AbstractRepository extends AbstractPersistFactory implements IRepository
{
	private final Map<String, String> mimeTypes = new HashMap<String, String>();
	/** element ids given out in this repository for uuids that are no root object of it */
	private final Map<UUID, Integer> elementIds = new HashMap<UUID, Integer>();
	private int lastElementId = 0;
	/** root objects handed to this repository in memory by id (the solutions a deployed web application brings) */
	private final Map<Integer, IRootObject> cachedRootObjects = new java.util.concurrent.ConcurrentHashMap<Integer, IRootObject>();

	public abstract RootObjectMetaData getRootObjectMetaData(UUID uuid) throws RepositoryException;

	public abstract UUID getRepositoryUUID() throws RepositoryException;

	/**
	 * Makes a release of a root object its active one. Kept in the root object's meta data here; a repository on a database stores it there.
	 */
	public void setRootObjectActiveRelease(int rootObjectId, int release) throws RepositoryException
	{
		RootObjectMetaData metaData = getRootObjectMetaData(rootObjectId);
		if (metaData == null || release < 1 || release > metaData.getLatestRelease())
		{
			throw new RepositoryException("No release " + release + " of root object " + rootObjectId);
		}
		metaData.setActiveRelease(release);
	}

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

	/**
	 * @return the element id of the uuid: the id of the root object with that uuid, else the id given out before for it, else a new one
	 */
	public int getElementIdForUUID(UUID uuid) throws RepositoryException
	{
		RootObjectMetaData metaData = getRootObjectMetaData(uuid);
		if (metaData != null) return metaData.getRootObjectId();
		synchronized (elementIds)
		{
			Integer id = elementIds.get(uuid);
			if (id == null)
			{
				for (RootObjectMetaData md : getRootObjectMetaDatas())
				{
					lastElementId = Math.max(lastElementId, md.getRootObjectId());
				}
				lastElementId = Math.max(lastElementId, getHighestStoredElementId());
				id = Integer.valueOf(++lastElementId);
				elementIds.put(uuid, id);
			}
			return id.intValue();
		}
	}

	/**
	 * @return the highest element id of the elements that the repository stores (0 here: this base stores none)
	 */
	protected int getHighestStoredElementId() throws RepositoryException
	{
		return 0;
	}

	public int getElementIdForUUIDString(String uuid) throws RepositoryException
	{
		return getElementIdForUUID(UUID.fromString(uuid));
	}

	/**
	 * @return a new element id for the uuid from the repository: the developer's repository hands out new ids, another
	 *         one the id it keeps for the uuid
	 */
	public static int getNewElementID(IRepository repository, UUID uuid) throws RepositoryException
	{
		if (repository instanceof IDeveloperRepository) return ((IDeveloperRepository)repository).getNewElementID(uuid);
		if (repository instanceof AbstractRepository) return ((AbstractRepository)repository).getElementIdForUUID(uuid);
		throw new RepositoryException("no repository");
	}

	public abstract RootObjectMetaData[] getRootObjectMetaDatas() throws RepositoryException;

	/**
	 * Keep the root object in memory as the active one of its id and name.
	 */
	public void cacheRootObject(IRootObject rootObject)
	{
		cachedRootObjects.put(Integer.valueOf(rootObject.getID()), rootObject);
	}

	/**
	 * @return the root object kept in memory with the id, null when there is none
	 */
	protected IRootObject getCachedRootObject(int rootObjectId)
	{
		return cachedRootObjects.get(Integer.valueOf(rootObjectId));
	}

	/**
	 * @return the root object kept in memory with the name and type, null when there is none
	 */
	protected IRootObject getCachedRootObject(String name, int objectTypeId)
	{
		for (IRootObject rootObject : cachedRootObjects.values())
		{
			RootObjectMetaData metaData = rootObject.getRootObjectMetaData();
			if (metaData != null && metaData.getObjectTypeId() == objectTypeId && metaData.getName().equals(name)) return rootObject;
		}
		return null;
	}

	/**
	 * Write the root object's changes back; this base keeps root objects in memory only, so there is nothing to write.
	 */
	public void flushRootObject(int rootObjectId) throws RepositoryException
	{
	}

	/**
	 * Drop the root objects kept in memory; the next use reads them from the repository again.
	 */
	public void flush() throws RepositoryException
	{
		cachedRootObjects.clear();
	}

	/**
	 * Forget the element ids given out for uuids that are no root object of this repository.
	 */
	public void clearUUIDMap()
	{
		synchronized (elementIds)
		{
			elementIds.clear();
		}
	}

	/**
	 * Drop the root object from this repository (here: from memory).
	 */
	public void removeRootObject(int rootObjectId) throws RepositoryException
	{
		cachedRootObjects.remove(Integer.valueOf(rootObjectId));
	}

	/**
	 * Drop the root objects this repository keeps in memory; the next use reads them again.
	 */
	public void flushAllCachedData()
	{
		synchronized (elementIds)
		{
			elementIds.clear();
		}
	}

	/**
	 * Create a root object (solution or style) with its meta data, as the latest release; it is stored when it is updated.
	 */
	public IRootObject createNewRootObject(String name, int objectTypeId, int id, UUID uuid) throws RepositoryException
	{
		AbstractRootObject rootObject;
		if (objectTypeId == IRepository.SOLUTIONS)
		{
			rootObject = new Solution(this, id, uuid, new SolutionMetaData(id, uuid, name, objectTypeId, 1, 1));
		}
		else if (objectTypeId == IRepository.STYLES)
		{
			rootObject = new Style(this, id, uuid, new RootObjectMetaData(id, uuid, name, objectTypeId, 1, 1));
		}
		else
		{
			throw new RepositoryException("Can not create a root object of type " + objectTypeId);
		}
		rootObject.setChangeHandler(new ChangeHandler(this));
		return rootObject;
	}

	/**
	 * @return the bean setters of the object, by property name
	 */
	public Map<String, Method> getSettersViaIntrospection(Object obj) throws IntrospectionException
	{
		Map<String, Method> setters = new HashMap<String, Method>();
		BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
		for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors())
		{
			if (descriptor.getWriteMethod() != null)
			{
				setters.put(descriptor.getName(), descriptor.getWriteMethod());
			}
		}
		return setters;
	}

	/**
	 * @return the other valid servers that are configured as clones of the data model of the server
	 */
	public IServer[] getValidDataModelCloneServers(String serverName) throws RepositoryException
	{
		List<IServer> clones = new ArrayList<IServer>();
		for (String name : getServerNames(false))
		{
			IServer server = getServer(name);
			if (server instanceof IServerInternal && ((IServerInternal)server).isValid() &&
				serverName.equals(((IServerInternal)server).getConfig().getDataModelCloneFrom()))
			{
				clones.add(server);
			}
		}
		return clones.toArray(new IServer[clones.size()]);
	}

	public abstract String[] getServerNames(boolean onlyImportHooks) throws RepositoryException;
}
