package com.pritalia.j2db.persistence;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.pritalia.j2db.util.UUID;

/**
 * Base of the repositories that create persists: knows the content spec and converts property values from and to the
 * strings they are stored and exported as.
 */
public abstract class AbstractPersistFactory
{
	public ContentSpec getContentSpec()
	{
		return StaticContentSpecLoader.getContentSpec();
	}

	/**
	 * @return the bean getters of the object, by property name
	 */
	public Map<String, Method> getGettersViaIntrospection(Object obj) throws IntrospectionException
	{
		Map<String, Method> getters = new HashMap<String, Method>();
		BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
		for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors())
		{
			if (descriptor.getReadMethod() != null)
			{
				getters.put(descriptor.getName(), descriptor.getReadMethod());
			}
		}
		return getters;
	}

	/**
	 * Convert a stored property value to the object of its value type (a type id of {@link IRepository}).
	 */
	public Object convertArgumentStringToObject(int typeId, String value) throws RepositoryException
	{
		if (value == null) return null;
		try
		{
			switch (typeId)
			{
				case IRepository.INTEGER :
				case IRepository.BLOBS :
					return value.length() == 0 ? null : Integer.valueOf(value.trim());
				case IRepository.BOOLEAN :
					return Boolean.valueOf(value.trim());
				case IRepository.COLOR :
					return value.length() == 0 ? null : Color.decode(value.trim());
				case IRepository.POINT :
				{
					int[] xy = parsePair(value);
					return xy == null ? null : new Point(xy[0], xy[1]);
				}
				case IRepository.DIMENSION :
				{
					int[] wh = parsePair(value);
					return wh == null ? null : new Dimension(wh[0], wh[1]);
				}
				default :
					return value;
			}
		}
		catch (NumberFormatException e)
		{
			throw new RepositoryException(value, e);
		}
	}

	/**
	 * Convert a property value to the string it is stored as; element references are written as UUIDs.
	 */
	public String convertObjectToArgumentString(int typeId, Object value, int elementId, int revision, int contentId,
		com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver resolver) throws RepositoryException
	{
		if (value == null) return null;
		if (value instanceof Color)
		{
			Color c = (Color)value;
			return String.format("#%02x%02x%02x", Integer.valueOf(c.getRed()), Integer.valueOf(c.getGreen()), Integer.valueOf(c.getBlue()));
		}
		if (value instanceof Point)
		{
			Point p = (Point)value;
			return p.x + "," + p.y;
		}
		if (value instanceof Dimension)
		{
			Dimension d = (Dimension)value;
			return d.width + "," + d.height;
		}
		if (typeId == IRepository.ELEMENTS && value instanceof Integer && resolver != null)
		{
			UUID uuid = resolver.resolve(elementId, revision, ((Integer)value).intValue());
			return uuid == null ? null : uuid.toString();
		}
		return value.toString();
	}

	private static int[] parsePair(String value)
	{
		int comma = value.indexOf(',');
		if (comma < 0) return null;
		return new int[] { Integer.parseInt(value.substring(0, comma).trim()), Integer.parseInt(value.substring(comma + 1).trim()) };
	}
}
