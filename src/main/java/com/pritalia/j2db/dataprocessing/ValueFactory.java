package com.pritalia.j2db.dataprocessing;

import java.io.Serializable;

/**
 * Special values that travel in the rows of data sets and statement arguments: a typed null, a database generated key,
 * a marker for a blob that was not loaded and a marker that the cache of a whole table must be flushed.
 */
public class ValueFactory
{
	private ValueFactory()
	{
	}

	public static NullValue createNullValue(int type)
	{
		return new NullValue(type);
	}

	public static DbIdentValue createDbIdentValue()
	{
		return new DbIdentValue();
	}

	public static BlobMarkerValue createBlobMarkerValue()
	{
		return new BlobMarkerValue();
	}

	public static TableFlushValue createTableFlushValue()
	{
		return new TableFlushValue();
	}

	/**
	 * A null of a known sql type.
	 */
	public static class NullValue implements Serializable
	{
		private final int type;

		public NullValue(int type)
		{
			this.type = type;
		}

		public int getType()
		{
			return type;
		}

		public int getSqlType()
		{
			return type;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof NullValue && ((NullValue)obj).type == type;
		}

		@Override
		public int hashCode()
		{
			return type;
		}

		@Override
		public String toString()
		{
			return "NULL"; //$NON-NLS-1$
		}
	}

	/**
	 * A primary key value the database generates; set once the insert is done.
	 */
	public static class DbIdentValue implements Serializable
	{
		private Object pkValue;

		public Object getPkValue()
		{
			return pkValue;
		}

		public void setPkValue(Object pkValue)
		{
			this.pkValue = pkValue;
		}

		@Override
		public String toString()
		{
			return "DbIdentValue(" + pkValue + ')'; //$NON-NLS-1$
		}
	}

	/**
	 * Stands for a blob value that is loaded on demand.
	 */
	public static class BlobMarkerValue implements Serializable
	{
	}

	/**
	 * The only value of a change notification that tells the clients to flush their cache of the whole table.
	 */
	public static class TableFlushValue implements Serializable
	{
	}
}
