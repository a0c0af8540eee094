package com.pritalia.j2db.persistence;

/**
 * Tracks the changes of the persists of one root object for the repository that created them.
 */
public class ChangeHandler
{
	protected final AbstractRepository factory;
	protected AbstractRootObject rootObject;

	public ChangeHandler(AbstractRepository factory)
	{
		this.factory = factory;
	}

	public AbstractRepository getRepository()
	{
		return factory;
	}

	public AbstractRootObject getRootObject()
	{
		return rootObject;
	}

	void setRootObject(AbstractRootObject rootObject)
	{
		this.rootObject = rootObject;
	}

	/**
	 * The root object was flushed from the cache of the repository: its pending new and removed persists are dropped.
	 */
	public void rootObjectIsFlushed()
	{
		if (rootObject != null)
		{
			rootObject.clearRegisteredObjects();
		}
	}
}
