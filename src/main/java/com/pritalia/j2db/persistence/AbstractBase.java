package com.pritalia.j2db.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.pritalia.j2db.util.UUID;

/**
 * Base of the persists: keeps the element id, the UUID, the parent, the revision, the properties and the children.
 * The properties are kept by name; the names are those of the content spec ({@link ContentSpec}).
 */
public abstract class AbstractBase implements IPersist
{
	private static final long serialVersionUID = 1L;

	/** Flag read by the connection pool. */
	public static boolean flowFlag = false;

	/** Counts created schema objects when counting is on. */
	public static int instanceCount = 0;

	int elementId;
	private UUID uuid;
	private final int typeId;
	private ISupportChilds parent;
	private int revision = 1;
	private transient boolean changed = true;

	private final Map<String, Object> properties = new HashMap<String, Object>();
	private transient Map<String, Object> propertiesBuffer = null;
	private List<IPersist> allObjects = null;

	protected AbstractBase(int typeId, ISupportChilds parent, int elementId, UUID uuid)
	{
		this.typeId = typeId;
		this.parent = parent;
		this.elementId = elementId;
		this.uuid = uuid;
	}

	public int getID()
	{
		return elementId;
	}

	public void setID(int id)
	{
		this.elementId = id;
	}

	public UUID getUUID()
	{
		return uuid;
	}

	public void resetUUID(UUID newUuid)
	{
		this.uuid = newUuid;
	}

	public int getTypeID()
	{
		return typeId;
	}

	public ISupportChilds getParent()
	{
		return parent;
	}

	public void setParent(ISupportChilds parent)
	{
		this.parent = parent;
	}

	public IRootObject getRootObject()
	{
		IPersist p = this;
		while (p.getParent() != null)
		{
			p = p.getParent();
		}
		return p instanceof IRootObject ? (IRootObject)p : null;
	}

	public IPersist getAncestor(int ancestorTypeId)
	{
		IPersist p = this;
		while (p != null && p.getTypeID() != ancestorTypeId)
		{
			p = p.getParent();
		}
		return p;
	}

	public MetaData getMetaData()
	{
		return null;
	}

	public int getRevisionNumber()
	{
		return revision;
	}

	public void setRevisionNumber(int revision)
	{
		this.revision = revision;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void flagChanged()
	{
		changed = true;
	}

	public void clearChanged()
	{
		changed = false;
	}

	/* properties */

	/**
	 * Set a property; while the properties are buffered (see {@link #startBufferUseForProperties()}) the value is kept
	 * aside until {@link #applyPropertiesBuffer()}.
	 */
	public void setProperty(String name, Object value)
	{
		if (propertiesBuffer != null)
		{
			propertiesBuffer.put(name, value);
			return;
		}
		Object old = properties.put(name, value);
		if (old == null ? value != null : !old.equals(value))
		{
			flagChanged();
		}
	}

	public Object getProperty(String name)
	{
		if (propertiesBuffer != null && propertiesBuffer.containsKey(name))
		{
			return propertiesBuffer.get(name);
		}
		return properties.get(name);
	}

	public boolean hasProperty(String name)
	{
		return properties.containsKey(name) || (propertiesBuffer != null && propertiesBuffer.containsKey(name));
	}

	public void clearProperty(String name)
	{
		if (propertiesBuffer != null)
		{
			propertiesBuffer.remove(name);
		}
		if (properties.remove(name) != null)
		{
			flagChanged();
		}
	}

	/**
	 * @return a copy of the properties set on this object
	 */
	public Map<String, Object> getPropertiesMap()
	{
		Map<String, Object> copy = new HashMap<String, Object>(properties);
		if (propertiesBuffer != null) copy.putAll(propertiesBuffer);
		return copy;
	}

	/**
	 * Keep the properties that are set from now on aside, until {@link #applyPropertiesBuffer()}.
	 */
	public void startBufferUseForProperties()
	{
		if (propertiesBuffer == null) propertiesBuffer = new HashMap<String, Object>();
	}

	/**
	 * Set the properties kept aside since {@link #startBufferUseForProperties()} and stop buffering.
	 */
	public void applyPropertiesBuffer()
	{
		Map<String, Object> buffer = propertiesBuffer;
		propertiesBuffer = null;
		if (buffer != null)
		{
			for (Map.Entry<String, Object> entry : buffer.entrySet())
			{
				setProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> T getTypedProperty(StaticContentSpecLoader.TypedProperty<T> property)
	{
		return (T)getProperty(property.getPropertyName());
	}

	protected <T> void setTypedProperty(StaticContentSpecLoader.TypedProperty<T> property, T value)
	{
		setProperty(property.getPropertyName(), value);
	}

	protected int getIntProperty(StaticContentSpecLoader.TypedProperty<Integer> property, int defaultValue)
	{
		Object value = getProperty(property.getPropertyName());
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	protected boolean getBooleanProperty(StaticContentSpecLoader.TypedProperty<Boolean> property, boolean defaultValue)
	{
		Object value = getProperty(property.getPropertyName());
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : defaultValue;
	}

	/**
	 * @return true when the other object is of the same class and has the same properties
	 */
	public boolean contentEquals(Object other)
	{
		if (other == this) return true;
		if (other == null || other.getClass() != getClass()) return false;
		return getPropertiesMap().equals(((AbstractBase)other).getPropertiesMap());
	}

	/* children */

	public void addChild(IPersist child)
	{
		if (allObjects == null) allObjects = new ArrayList<IPersist>(3);
		if (!allObjects.contains(child))
		{
			allObjects.add(child);
			if (child instanceof AbstractBase && child.getParent() != this && this instanceof ISupportChilds)
			{
				((AbstractBase)child).setParent((ISupportChilds)this);
			}
		}
	}

	public void removeChild(IPersist child)
	{
		if (allObjects != null)
		{
			allObjects.remove(child);
		}
	}

	public Iterator<IPersist> getAllObjects()
	{
		return getAllObjectsAsList().iterator();
	}

	/**
	 * @return the direct children, as a list that can not be changed
	 */
	public List<IPersist> getAllObjectsAsList()
	{
		return allObjects == null ? Collections.<IPersist> emptyList() : Collections.unmodifiableList(new ArrayList<IPersist>(allObjects));
	}

	/**
	 * @return the direct children of the given type
	 */
	public Iterator<IPersist> getObjects(int childTypeId)
	{
		List<IPersist> list = new ArrayList<IPersist>();
		if (allObjects != null)
		{
			for (IPersist p : allObjects)
			{
				if (p.getTypeID() == childTypeId) list.add(p);
			}
		}
		return list.iterator();
	}

	/**
	 * @return the direct children of the given class
	 */
	protected <T extends IPersist> List<T> getTypedObjects(Class<T> cls)
	{
		List<T> list = new ArrayList<T>();
		if (allObjects != null)
		{
			for (IPersist p : allObjects)
			{
				if (cls.isInstance(p)) list.add(cls.cast(p));
			}
		}
		return list;
	}

	/**
	 * @return the direct children of the given class, sorted by name (ignoring case) when asked
	 */
	protected <T extends ISupportName> Iterator<T> getTypedObjects(Class<T> cls, boolean sortByName)
	{
		List<T> list = new ArrayList<T>();
		if (allObjects != null)
		{
			for (IPersist p : allObjects)
			{
				if (cls.isInstance(p)) list.add(cls.cast(p));
			}
		}
		if (sortByName)
		{
			Collections.sort(list, new java.util.Comparator<T>()
			{
				public int compare(T o1, T o2)
				{
					String n1 = o1.getName() == null ? "" : o1.getName();
					String n2 = o2.getName() == null ? "" : o2.getName();
					return n1.compareToIgnoreCase(n2);
				}
			});
		}
		return list.iterator();
	}

	/**
	 * @return the direct child with the given UUID, null when there is none
	 */
	public IPersist getChild(UUID childUuid)
	{
		if (allObjects != null && childUuid != null)
		{
			for (IPersist p : allObjects)
			{
				if (childUuid.equals(p.getUUID())) return p;
			}
		}
		return null;
	}

	public Object acceptVisitor(IPersistVisitor visitor)
	{
		Object retval = visitor.visit(this);
		if (retval == IPersistVisitor.CONTINUE_TRAVERSAL && allObjects != null)
		{
			for (IPersist child : getAllObjectsAsList())
			{
				Object childRetval = child.acceptVisitor(visitor);
				if (childRetval != null && childRetval != IPersistVisitor.CONTINUE_TRAVERSAL &&
					childRetval != IPersistVisitor.CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER)
				{
					return childRetval;
				}
			}
		}
		return (retval == IPersistVisitor.CONTINUE_TRAVERSAL || retval == IPersistVisitor.CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER) ? null : retval;
	}

	@Override
	public String toString()
	{
		Object name = getProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName());
		return getClass().getSimpleName() + (name != null ? "[" + name + "]" : "[" + elementId + "]");
	}
}
