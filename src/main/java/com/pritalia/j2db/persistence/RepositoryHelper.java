package com.pritalia.j2db.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Static helpers on the repository object model.
 */
public class RepositoryHelper
{
	/** Longest name the repository stores for servers, tables and columns. */
	public static final int MAX_SQL_NAME_LENGTH = 30;

	/**
	 * @return the name as the repository stores it, cut to {@link #MAX_SQL_NAME_LENGTH}
	 */
	public static String limitSQLName(String name)
	{
		if (name == null || name.length() <= MAX_SQL_NAME_LENGTH) return name;
		return name.substring(0, MAX_SQL_NAME_LENGTH);
	}

	/**
	 * @return the name of the type constant of {@link IRepository} with the given value, in lower case; the number when
	 *         there is none
	 */
	public static String getObjectTypeName(int typeId)
	{
		for (Field field : IRepository.class.getFields())
		{
			if (field.getType() == int.class && Modifier.isStatic(field.getModifiers()))
			{
				try
				{
					if (field.getInt(null) == typeId) return field.getName().toLowerCase();
				}
				catch (IllegalAccessException e)
				{
					// public constants, can not happen
				}
			}
		}
		return String.valueOf(typeId);
	}
}
