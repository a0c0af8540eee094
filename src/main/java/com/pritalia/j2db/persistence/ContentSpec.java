package com.pritalia.j2db.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content specification: which properties each persist type has, with their content id, value type and default.
 */
public class ContentSpec implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * One property of one persist type.
	 */
	public static class Element implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public static final int FLAG_META_DATA = 1;
		public static final int FLAG_DEPRECATED = 2;
		public static final int FLAG_REQUIRED = 4;

		private final int contentID;
		private final int objectTypeID;
		private final int typeID;
		private final String name;
		private final int flags;
		private final String defaultTextualClassValue;
		private final int deprecatedMoveContentID;

		public Element(int contentID, int objectTypeID, int typeID, String name, int flags, String defaultTextualClassValue, int deprecatedMoveContentID)
		{
			this.contentID = contentID;
			this.objectTypeID = objectTypeID;
			this.typeID = typeID;
			this.name = name;
			this.flags = flags;
			this.defaultTextualClassValue = defaultTextualClassValue;
			this.deprecatedMoveContentID = deprecatedMoveContentID;
		}

		public int getContentID()
		{
			return contentID;
		}

		/**
		 * @return the type of the persist that has this property
		 */
		public int getObjectTypeID()
		{
			return objectTypeID;
		}

		/**
		 * @return the type of the value, one of the type constants of {@link IRepository}
		 */
		public int getTypeID()
		{
			return typeID;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * @return true when the property is kept on the meta data of the persist, not on the persist
		 */
		public boolean isMetaData()
		{
			return (flags & FLAG_META_DATA) != 0;
		}

		public boolean isDeprecated()
		{
			return (flags & FLAG_DEPRECATED) != 0;
		}

		public boolean isRequired()
		{
			return (flags & FLAG_REQUIRED) != 0;
		}

		/**
		 * @return the content id of the property that took over the value of this deprecated property
		 */
		public int getDeprecatedMoveContentID()
		{
			return deprecatedMoveContentID;
		}

		/**
		 * @return the default value, as it is written in an export
		 */
		public String getDefaultTextualClassValue()
		{
			return defaultTextualClassValue;
		}

		@Override
		public String toString()
		{
			return name + '(' + contentID + ')';
		}
	}

	private final Map<Integer, Element> elementsByContentId = new LinkedHashMap<Integer, Element>();
	private final Map<Integer, List<Element>> elementsByObjectType = new LinkedHashMap<Integer, List<Element>>();

	public void addElement(Element element)
	{
		elementsByContentId.put(Integer.valueOf(element.getContentID()), element);
		List<Element> list = elementsByObjectType.get(Integer.valueOf(element.getObjectTypeID()));
		if (list == null)
		{
			list = new ArrayList<Element>();
			elementsByObjectType.put(Integer.valueOf(element.getObjectTypeID()), list);
		}
		list.add(element);
	}

	public Element getElementByContentID(int contentId)
	{
		return elementsByContentId.get(Integer.valueOf(contentId));
	}

	/**
	 * @return the properties of the given persist type
	 */
	public Iterator<Element> getPropertiesForObjectType(int objectTypeId)
	{
		List<Element> list = elementsByObjectType.get(Integer.valueOf(objectTypeId));
		return list == null ? Collections.<Element> emptyList().iterator() : Collections.unmodifiableList(list).iterator();
	}

	public Element getPropertyForObjectTypeByName(int objectTypeId, String name)
	{
		List<Element> list = elementsByObjectType.get(Integer.valueOf(objectTypeId));
		if (list != null && name != null)
		{
			for (Element element : list)
			{
				if (name.equals(element.getName())) return element;
			}
		}
		return null;
	}

	/**
	 * @return true when the value differs from the default of the property, so it has to be stored or written
	 */
	public boolean mustUpdateValue(int contentId, String value)
	{
		Element element = getElementByContentID(contentId);
		if (element == null) return true;
		String defaultValue = element.getDefaultTextualClassValue();
		return defaultValue == null ? value != null : !defaultValue.equals(value);
	}
}
