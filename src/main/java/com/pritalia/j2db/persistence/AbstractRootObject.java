/*
 * Base for root objects: holds the repository, meta data, change handler, release number and last
 * modified time, and tracks persists added or removed since the last commit. The two pending lists
 * are created on first use and guarded by the object's monitor. Removing a persist that is still
 * pending as new only cancels its new registration. The repository, handler and lists are
 * transient, so they come back null after deserialization.
 */
package com.pritalia.j2db.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.pritalia.j2db.util.UUID;

/**
 * Base of the root objects: keeps the repository, the meta data and the change handler.
 */
public abstract class AbstractRootObject extends AbstractBase implements IRootObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization until setRepository is called again.
	 */
	private transient IRepository repository;
	private final RootObjectMetaData metaData;
	private transient ChangeHandler changeHandler;
	private int releaseNumber;
	/**
	 * Set when the object is constructed; updateLastModifiedTime moves it forward.
	 */
	private long lastModifiedTime = System.currentTimeMillis();

	private transient List<IPersist> newObjects;
	private transient List<IPersist> removedObjects;

	protected AbstractRootObject(IRepository repository, int typeId, int elementId, UUID uuid, RootObjectMetaData metaData)
	{
		super(typeId, null, elementId, uuid);
		this.repository = repository;
		this.metaData = metaData;
	}

	public IRepository getRepository()
	{
		return repository;
	}

	public void setRepository(IRepository repository)
	{
		this.repository = repository;
	}

	public RootObjectMetaData getRootObjectMetaData()
	{
		return metaData;
	}

	@Override
	public MetaData getMetaData()
	{
		return metaData;
	}

	public String getName()
	{
		return metaData == null ? null : metaData.getName();
	}

	public ChangeHandler getChangeHandler()
	{
		return changeHandler;
	}

	public void setChangeHandler(ChangeHandler changeHandler)
	{
		this.changeHandler = changeHandler;
		// Links the handler back, so its createNewObject registers new persists with this root
		// object.
		if (changeHandler != null) changeHandler.setRootObject(this);
	}

	public int getReleaseNumber()
	{
		return releaseNumber;
	}

	public void setReleaseNumber(int releaseNumber)
	{
		this.releaseNumber = releaseNumber;
	}

	public long getLastModifiedTime()
	{
		return lastModifiedTime;
	}

	public void updateLastModifiedTime()
	{
		lastModifiedTime = System.currentTimeMillis();
	}

	/* new and removed persists, written to the repository on commit */

	public synchronized void registerNewObject(IPersist persist)
	{
		if (newObjects == null) newObjects = new ArrayList<IPersist>();
		// The contains check, which uses equals and scans the list, keeps each persist in the list
		// once.
		if (!newObjects.contains(persist)) newObjects.add(persist);
	}

	public synchronized boolean unregisterNewObject(IPersist persist)
	{
		return newObjects != null && newObjects.remove(persist);
	}

	public synchronized Iterator<IPersist> getRegisteredNewObjects()
	{
		// Iterates over a copy, so callers may register or unregister persists while iterating
		// without a ConcurrentModificationException.
		return newObjects == null ? new ArrayList<IPersist>().iterator() : new ArrayList<IPersist>(newObjects).iterator();
	}

	public synchronized void registerRemovedObject(IPersist persist)
	{
		// A persist added and then removed before commit leaves neither list holding it, so
		// nothing is written for it.
		if (unregisterNewObject(persist)) return;
		if (removedObjects == null) removedObjects = new ArrayList<IPersist>();
		if (!removedObjects.contains(persist)) removedObjects.add(persist);
	}

	public synchronized Iterator<IPersist> getRegisteredRemovedObjects()
	{
		return removedObjects == null ? new ArrayList<IPersist>().iterator() : new ArrayList<IPersist>(removedObjects).iterator();
	}

	public synchronized void clearRegisteredRemovedObjects()
	{
		removedObjects = null;
	}

	/**
	 * ChangeHandler.rootObjectIsFlushed calls this to drop both pending lists.
	 */
	synchronized void clearRegisteredObjects()
	{
		newObjects = null;
		removedObjects = null;
	}
}
