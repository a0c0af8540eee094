/*
 * Orders property descriptors by the fully qualified class name of their property type,
 * descending; PropertyModel.sort uses the shared instance for column 1.
 */
package com.pritalia.j2db.develop.property;

import java.beans.PropertyDescriptor;
import java.util.Comparator;

/*
 * Comparator to sort descriptors by type in descending order. 
 */
public class PropertyModel$PropertyDescriptorTypeDescComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (o1 instanceof PropertyDescriptor && o2 instanceof PropertyDescriptor)
			return ((PropertyDescriptor)o2).getPropertyType().getName().compareTo(((PropertyDescriptor)o1).getPropertyType().getName());
		return 0;
	}
	public static Comparator comparator = new PropertyModel$PropertyDescriptorTypeDescComparator(); 
}
