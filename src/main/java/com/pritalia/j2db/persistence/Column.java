package com.pritalia.j2db.persistence;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.keyword.Ident;

/**
 * A database column: sql name, type, length, scale, row identity flags and its column info.
 */
public class Column implements IColumn, Serializable
{
	/** Row identity flags. */
	public static final int PK_COLUMN = 1;
	public static final int USER_ROWID_COLUMN = 2;

	/** Sequence type of a column without a sequence. */
	public static final int NO_SEQUENCE_SELECTED = -1;

	private final Table table;
	private String sqlName;
	private String name;
	private int type;
	private int length;
	private int scale;
	private boolean allowNull = true;
	private boolean existInDB;
	private String databaseDefaultValue;
	private int flags;
	private ColumnInfo columnInfo;

	public Column(Table table, String sqlName, int type, int length, int scale, boolean existInDB)
	{
		this.table = table;
		this.sqlName = sqlName;
		this.name = Ident.generateNormalizedNonKeywordName(sqlName);
		this.type = type;
		this.length = length;
		this.scale = scale;
		this.existInDB = existInDB;
	}

	public Table getTable()
	{
		return table;
	}

	public String getName()
	{
		return name;
	}

	public String getSQLName()
	{
		return sqlName;
	}

	/**
	 * @return the name under which solutions refer to this column
	 */
	public String getDataProviderID()
	{
		if (columnInfo != null && columnInfo.getDataProviderID() != null && columnInfo.getDataProviderID().trim().length() > 0)
		{
			return columnInfo.getDataProviderID().trim();
		}
		return name;
	}

	public int getID()
	{
		return columnInfo == null ? -1 : columnInfo.getID();
	}

	public int getType()
	{
		return type;
	}

	public int getLength()
	{
		return length;
	}

	public int getScale()
	{
		return scale;
	}

	public void updateColumnType(int newType, int newLength, int newScale)
	{
		type = newType;
		length = newLength;
		scale = newScale;
	}

	public ColumnType getColumnType()
	{
		return ColumnType.getInstance(type, length, scale);
	}

	/**
	 * @return the type set in the column info, else the type of the database
	 */
	public ColumnType getConfiguredColumnType()
	{
		if (columnInfo != null && columnInfo.getConfiguredColumnType() != null) return columnInfo.getConfiguredColumnType();
		return getColumnType();
	}

	public int getDataProviderType()
	{
		return mapToDefaultType(getConfiguredColumnType().getSqlType());
	}

	/**
	 * Map a jdbc type on one of the five types of data providers: text, integer, number, datetime and media.
	 */
	public static int mapToDefaultType(int sqlType)
	{
		switch (sqlType)
		{
			case Types.CHAR :
			case Types.VARCHAR :
			case Types.LONGVARCHAR :
			case Types.CLOB :
			case Types.NCHAR :
			case Types.NVARCHAR :
			case Types.LONGNVARCHAR :
			case Types.NCLOB :
			case Types.ROWID :
				return Types.VARCHAR;

			case Types.BIT :
			case Types.BOOLEAN :
			case Types.TINYINT :
			case Types.SMALLINT :
			case Types.INTEGER :
			case Types.BIGINT :
				return Types.INTEGER;

			case Types.REAL :
			case Types.FLOAT :
			case Types.DOUBLE :
			case Types.DECIMAL :
			case Types.NUMERIC :
				return Types.DOUBLE;

			case Types.DATE :
			case Types.TIME :
			case Types.TIMESTAMP :
				return Types.TIMESTAMP;

			default :
				return Types.LONGVARBINARY;
		}
	}

	/**
	 * Convert a value to the java type of the data provider type of this column.
	 */
	public Object getAsRightType(Object value)
	{
		if (value == null) return null;
		switch (getDataProviderType())
		{
			case Types.INTEGER :
				if (value instanceof Number) return Long.valueOf(((Number)value).longValue());
				try
				{
					return Long.valueOf(value.toString().trim());
				}
				catch (NumberFormatException e)
				{
					return null;
				}

			case Types.DOUBLE :
				if (value instanceof BigDecimal) return value;
				if (value instanceof Number) return Double.valueOf(((Number)value).doubleValue());
				try
				{
					return Double.valueOf(value.toString().trim());
				}
				catch (NumberFormatException e)
				{
					return null;
				}

			case Types.VARCHAR :
				return value.toString();

			case Types.TIMESTAMP :
				if (value instanceof Timestamp) return value;
				if (value instanceof Date) return new Timestamp(((Date)value).getTime());
				if (value instanceof Number) return new Timestamp(((Number)value).longValue());
				return null;

			default :
				if (value instanceof UUID) return ((UUID)value).toBytes();
				return value;
		}
	}

	public boolean getAllowNull()
	{
		return allowNull;
	}

	public void setAllowNull(boolean allowNull)
	{
		this.allowNull = allowNull;
	}

	public boolean getExistInDB()
	{
		return existInDB;
	}

	public void setExistInDB(boolean existInDB)
	{
		this.existInDB = existInDB;
	}

	public String getDatabaseDefaultValue()
	{
		return databaseDefaultValue;
	}

	public void setDatabaseDefaultValue(String databaseDefaultValue)
	{
		this.databaseDefaultValue = databaseDefaultValue;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setDatabasePK(boolean pk)
	{
		if (pk)
		{
			flags |= PK_COLUMN;
			allowNull = false;
		}
		else
		{
			flags &= ~PK_COLUMN;
		}
	}

	/**
	 * @return the row identity flags of the column, 0 when it is no row identity column
	 */
	public int getRowIdentType()
	{
		return flags & (PK_COLUMN | USER_ROWID_COLUMN);
	}

	public void setRowIdentType(int rowIdentType)
	{
		flags = (flags & ~(PK_COLUMN | USER_ROWID_COLUMN)) | (rowIdentType & (PK_COLUMN | USER_ROWID_COLUMN));
		if ((rowIdentType & PK_COLUMN) != 0) allowNull = false;
	}

	/**
	 * @return the name of the row identity flags, for messages
	 */
	public static String getFlagsString(int rowIdentType)
	{
		if ((rowIdentType & PK_COLUMN) != 0) return "pk";
		if ((rowIdentType & USER_ROWID_COLUMN) != 0) return "row_ident";
		return "none";
	}

	/**
	 * @return the name of a (default) column type, for messages
	 */
	public static String getDisplayTypeString(int type)
	{
		switch (mapToDefaultType(type))
		{
			case Types.VARCHAR :
				return "TEXT";
			case Types.INTEGER :
				return "INTEGER";
			case Types.DOUBLE :
				return "NUMBER";
			case Types.TIMESTAMP :
				return "DATETIME";
			default :
				return "MEDIA";
		}
	}

	/**
	 * @return the name of the column's data provider type, for display
	 */
	public String getTypeAsString()
	{
		return getDisplayTypeString(getDataProviderType());
	}

	public ColumnInfo getColumnInfo()
	{
		return columnInfo;
	}

	public void setColumnInfo(ColumnInfo columnInfo)
	{
		this.columnInfo = columnInfo;
	}

	public void removeColumnInfo()
	{
		columnInfo = null;
	}

	/**
	 * @return the title of the column info, else the column's name
	 */
	public String getTitle()
	{
		if (columnInfo != null && columnInfo.getTitleText() != null) return columnInfo.getTitleText();
		return getName();
	}

	/**
	 * @return the sub type of the sequence of the column, NO_SEQUENCE_SELECTED when the column info has no sequence
	 */
	public int getSequenceType()
	{
		if (columnInfo != null && columnInfo.getAutoEnterType() == 2) return columnInfo.getAutoEnterSubType();
		return NO_SEQUENCE_SELECTED;
	}

	public void setSequenceType(int sequenceType)
	{
		if (columnInfo == null) return;
		if (sequenceType == NO_SEQUENCE_SELECTED)
		{
			if (columnInfo.getAutoEnterType() == 2)
			{
				columnInfo.setAutoEnterType(0);
				columnInfo.setAutoEnterSubType(0);
			}
		}
		else
		{
			columnInfo.setAutoEnterType(2);
			columnInfo.setAutoEnterSubType(sequenceType);
		}
	}

	/**
	 * @return true when the database fills the column (identity column)
	 */
	public boolean isDBIdentity()
	{
		return getSequenceType() == 2;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
