/*
 * Compares reflected fields by their names alone, with letter case ignored, as a sort order.
 */
package com.pritalia.j2db.develop.debugger;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Orders fields by name.
 */
public class FieldComparator implements Comparator<Field>
{
	public int compare(Field f1, Field f2)
	{
		// Names that differ only in case, such as id and ID, compare as equal and return zero.
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
