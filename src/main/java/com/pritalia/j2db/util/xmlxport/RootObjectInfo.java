package com.pritalia.j2db.util.xmlxport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A root object (solution, style, ...) as read from an export: its name and its tree of elements with their properties.
 */
public class RootObjectInfo
{
	/**
	 * A property of an element: its value as text.
	 */
	public static class PropertyInfo
	{
		/** the content spec id of the property */
		public int contentId;
		public String value;

		public PropertyInfo()
		{
		}

		public PropertyInfo(String value)
		{
			this.value = value;
		}
	}

	/**
	 * An element of the root object: uuid, type, properties by content id and child elements.
	 */
	public static class RootElementInfo
	{
		public String uuid;
		public int typeId;
		public Map<Integer, PropertyInfo> properties = new HashMap<Integer, PropertyInfo>();
		public List<RootElementInfo> children = new ArrayList<RootElementInfo>();
	}

	public String name;
	public RootElementInfo elementInfo;
}
