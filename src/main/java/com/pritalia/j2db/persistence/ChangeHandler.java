package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.util.ArrayList;
import java.util.List;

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

	/**
	 * Create a new persist of the type as a child of parent (not yet added to it), registered as new with the root object.
	 */
	public IPersist createNewObject(ISupportChilds parent, int objectTypeId, int elementId, UUID uuid) throws RepositoryException
	{
		IPersist persist;
		switch (objectTypeId)
		{
			case IRepository.AGGREGATEVARIABLES :
				persist = new AggregateVariable(parent, elementId, uuid);
				break;
			case IRepository.BEANS :
				persist = new Bean(parent, elementId, uuid);
				break;
			case IRepository.FIELDS :
				persist = new Field(parent, elementId, uuid);
				break;
			case IRepository.FORMS :
				persist = new Form(parent, elementId, uuid);
				break;
			case IRepository.GRAPHICALCOMPONENTS :
				persist = new GraphicalComponent(parent, elementId, uuid);
				break;
			case IRepository.MEDIA :
				persist = new Media(parent, elementId, uuid);
				break;
			case IRepository.PARTS :
				persist = new Part(parent, elementId, uuid);
				break;
			case IRepository.PORTALS :
				persist = new Portal(parent, elementId, uuid);
				break;
			case IRepository.RECTSHAPES :
				persist = new RectShape(parent, elementId, uuid);
				break;
			case IRepository.RELATIONS :
				persist = new Relation(parent, elementId, uuid);
				break;
			case IRepository.RELATION_ITEMS :
				persist = new RelationItem(parent, elementId, uuid);
				break;
			case IRepository.SCRIPTCALCULATIONS :
				persist = new ScriptCalculation(parent, elementId, uuid);
				break;
			case IRepository.METHODS :
				persist = new ScriptMethod(parent, elementId, uuid);
				break;
			case IRepository.SCRIPTVARIABLES :
				persist = new ScriptVariable(parent, elementId, uuid);
				break;
			case IRepository.SHAPES :
				persist = new Shape(parent, elementId, uuid);
				break;
			case IRepository.TABS :
				persist = new Tab(parent, elementId, uuid);
				break;
			case IRepository.TABLENODES :
				persist = new TableNode(parent, elementId, uuid);
				break;
			case IRepository.VALUELISTS :
				persist = new ValueList(parent, elementId, uuid);
				break;
			case IRepository.WEBCUSTOMTYPES :
				persist = new WebCustomType(parent, elementId, uuid);
				break;
			default :
				throw new RepositoryException("Can not create an object of type " + objectTypeId);
		}
		if (rootObject != null) rootObject.registerNewObject(persist);
		return persist;
	}

	private final List<Object> persistListeners = new ArrayList<Object>();

	public void addIPersistListener(Object listener)
	{
		persistListeners.add(listener);
	}

	public void removeIPersistListener(IPersistListener listener)
	{
		persistListeners.remove(listener);
	}

	/**
	 * Tell the listeners to the persists that are IPersistListeners that the persist changed.
	 */
	public void fireIPersistChanged(IPersist persist)
	{
		for (Object listener : persistListeners.toArray())
		{
			if (listener instanceof IPersistListener) ((IPersistListener)listener).iPersistChanged(persist);
		}
	}

	/**
	 * Drops all the listeners to the persists of the root object (its solution is closed).
	 */
	public void clearAllPersistListeners()
	{
		persistListeners.clear();
	}

	/**
	 * @return whether the root object is its latest release (0 is the working copy, the latest)
	 */
	public boolean isLatestRelease() throws RepositoryException
	{
		if (rootObject == null || rootObject.getReleaseNumber() == 0) return true;
		RootObjectMetaData metaData = rootObject.getRootObjectMetaData();
		return metaData == null || rootObject.getReleaseNumber() >= metaData.getLatestRelease();
	}
}
