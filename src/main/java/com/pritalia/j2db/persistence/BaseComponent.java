package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.awt.Point;

/**
 * Base of the form elements.
 */
public abstract class BaseComponent extends AbstractBase
{
	private static final long serialVersionUID = 1L;

	protected BaseComponent(int typeId, ISupportChilds parent, int elementId, UUID uuid)
	{
		super(typeId, parent, elementId, uuid);
	}

	/**
	 * Create a shape at the location as a new child of the parent, with a new element id from the parent's repository.
	 */
	static Shape createNewShape(AbstractBase parent, Point location) throws RepositoryException
	{
		IRootObject root = parent.getRootObject();
		IRepository repository = root instanceof AbstractRootObject ? ((AbstractRootObject)root).getRepository() : null;
		UUID uuid = UUID.randomUUID();
		int elementId;
		if (repository instanceof IDeveloperRepository) elementId = ((IDeveloperRepository)repository).getNewElementID(uuid);
		else if (repository instanceof AbstractRepository) elementId = ((AbstractRepository)repository).getElementIdForUUID(uuid);
		else throw new RepositoryException("no repository");
		Shape shape = new Shape((ISupportChilds)parent, elementId, uuid);
		shape.setTypedProperty(StaticContentSpecLoader.PROPERTY_LOCATION, location);
		parent.addChild(shape);
		((AbstractRootObject)root).registerNewObject(shape);
		return shape;
	}
}
