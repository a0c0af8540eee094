/*
 * Orders property descriptors by name, ascending, through one shared instance that
 * PropertyModel.sort picks for column 0 when ascending is requested.
 */
package com.pritalia.j2db.develop.property;

import java.beans.PropertyDescriptor;
import java.util.Comparator;

/*
 * Comparator to sort descriptors by name in ascending order. 
 */
public class PropertyModel$PropertyDescriptorNameAscComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (o1 instanceof PropertyDescriptor && o2 instanceof PropertyDescriptor)
			return ((PropertyDescriptor)o1).getName().compareTo(((PropertyDescriptor)o2).getName());
		// If either argument is not a descriptor, the result is 0 and the pair counts as equal.
		return 0;
	}
	public static Comparator comparator = new PropertyModel$PropertyDescriptorNameAscComparator(); 
}
