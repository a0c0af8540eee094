package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseColumnType;

import java.util.HashMap;
import java.util.Map;

/**
 * Column type of the query layer. Instances are shared: get them with {@link #getInstance(int, int, int)}.
 */
public class ColumnType extends BaseColumnType
{
	private static final long serialVersionUID = 1L;

	private static final Map<ColumnType, ColumnType> instances = new HashMap<ColumnType, ColumnType>();

	/**
	 * Stands for an unknown type; values of this type are bound without type information.
	 */
	public static final ColumnType DUMMY = new ColumnType(0, 0, 0);

	private ColumnType(int sqlType, int length, int scale)
	{
		super(sqlType, length, scale);
	}

	/**
	 * @return the shared instance for the type
	 */
	public static ColumnType getInstance(int sqlType, int length, int scale)
	{
		ColumnType type = new ColumnType(sqlType, length, scale);
		synchronized (instances)
		{
			ColumnType instance = instances.get(type);
			if (instance == null)
			{
				instances.put(type, type);
				instance = type;
			}
			return instance;
		}
	}

	/**
	 * @return the shared instance for the type, without length and scale
	 */
	public static ColumnType getColumnType(int sqlType)
	{
		return getInstance(sqlType, 0, 0);
	}

	/**
	 * Forget the shared instances.
	 */
	public static void clearInstances()
	{
		synchronized (instances)
		{
			instances.clear();
		}
	}

	/**
	 * A deserialized type is replaced by the shared instance.
	 */
	private Object readResolve()
	{
		return getInstance(sqlType, length, scale);
	}
}
