package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.awt.Dimension;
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
		return (Shape)createNewElement(parent, IRepository.SHAPES, location);
	}

	/**
	 * Create a form element of the type (field, label or button, rectangle, shape, portal, tab panel, bean) at the
	 * location as a new child of the parent, with a new element id from the parent's repository.
	 */
	static BaseComponent createNewElement(AbstractBase parent, int typeId, Point location) throws RepositoryException
	{
		IRootObject root = parent.getRootObject();
		IRepository repository = root instanceof AbstractRootObject ? ((AbstractRootObject)root).getRepository() : null;
		UUID uuid = UUID.randomUUID();
		int elementId = AbstractRepository.getNewElementID(repository, uuid);
		ISupportChilds p = (ISupportChilds)parent;
		BaseComponent element;
		switch (typeId)
		{
			case IRepository.FIELDS :
				element = new Field(p, elementId, uuid);
				break;
			case IRepository.GRAPHICALCOMPONENTS :
				element = new GraphicalComponent(p, elementId, uuid);
				break;
			case IRepository.RECTSHAPES :
				element = new RectShape(p, elementId, uuid);
				break;
			case IRepository.PORTALS :
				element = new Portal(p, elementId, uuid);
				break;
			case IRepository.TABPANELS :
				element = new TabPanel(p, elementId, uuid);
				break;
			case IRepository.BEANS :
				element = new Bean(p, elementId, uuid);
				break;
			case IRepository.SHAPES :
				element = new Shape(p, elementId, uuid);
				break;
			default :
				throw new RepositoryException("not a form element type: " + typeId);
		}
		element.setTypedProperty(StaticContentSpecLoader.PROPERTY_LOCATION, location);
		parent.addChild(element);
		((AbstractRootObject)root).registerNewObject(element);
		return element;
	}

	public Point getLocation()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_LOCATION);
	}

	public void setLocation(Point location)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_LOCATION, location);
	}

	public Dimension getSize()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_SIZE);
	}

	public void setSize(Dimension size)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_SIZE, size);
	}
}
