package com.pritalia.j2db.dialect;

import java.sql.Types;

import com.pritalia.j2db.dialect.extensions.DialectExtensionCatalogSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionColumnMetaInfoConverter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionIdentityInsert;
import com.pritalia.j2db.dialect.extensions.DialectExtensionNativeColumntype;
import com.pritalia.j2db.dialect.extensions.DialectExtensionProcedureCaller;
import com.pritalia.j2db.dialect.extensions.DialectExtensionProcedureNameForCall;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSchemaSetter;
import com.pritalia.j2db.persistence.Column;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.hql.spi.id.MultiTableBulkIdStrategy;
import org.hibernate.hql.spi.id.persistent.PersistentTableBulkIdStrategy;
import org.hibernate.type.StandardBasicTypes;

public class SQLServer2005Dialect
	extends org.hibernate.dialect.SQLServer2005Dialect implements DialectExtensionDropColumn, DialectExtensionSchemaSetter, DialectExtensionCatalogSetter, DialectExtensionIdentityInsert,
	DialectExtensionProcedureNameForCall, DialectExtensionProcedureCaller, DialectExtensionColumnMetaInfoConverter, DialectExtensionNativeColumntype, SQLServerDialectExtensionResultsetGet,
	SQLServerDialectExtension
{
	private static final String[] STRINGS;

	static
	{
		// the encoded text holds length-prefixed chunks, decoded in two parts with different keys
		String[] strings = new String[35];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		int key = 94;
		boolean secondPart = false;
		while (true)
		{
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			strings[count++] = decode(chunk, key);
			if ((position += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			secondPart = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0014';
			position = -1;
			key = 82;
		}
		STRINGS = strings;
	}

	private static String decode(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();
		int index = 0;
		do
		{
			int mask;
			switch (index % 7)
			{
				case 0 :
					mask = 80;
					break;
				case 1 :
					mask = 84;
					break;
				case 2 :
					mask = 16;
					break;
				case 3 :
					mask = 106;
					break;
				case 4 :
					mask = 32;
					break;
				case 5 :
					mask = 74;
					break;
				default :
					mask = 98;
					break;
			}
			chars[index] = (char)(chars[index] ^ (key ^ mask));
			index++;
		}
		while (index < chars.length);
		return new String(chars).intern();
	}

	public SQLServer2005Dialect()
	{
		super();
		registerColumnType(Types.CHAR, STRINGS[25]);
		registerColumnType(Types.VARCHAR, STRINGS[27]);
		registerColumnType(Types.VARCHAR, 0L, STRINGS[20]);
		registerColumnType(Types.VARCHAR, 4000L, STRINGS[7]);
		registerColumnType(Types.VARCHAR, 8000L, STRINGS[20]);
		registerColumnType(Types.LONGVARCHAR, STRINGS[20]);
		registerColumnType(Types.CLOB, STRINGS[20]);
		registerColumnType(Types.VARBINARY, 0L, STRINGS[19]);
		registerColumnType(Types.BOOLEAN, STRINGS[26]);
		registerColumnType(Types.REAL, STRINGS[29]);
		registerColumnType(Types.DECIMAL, STRINGS[15]);
		registerColumnType(Types.BINARY, STRINGS[21]);
		registerColumnType(Types.NULL, STRINGS[21]);
		registerColumnType(Types.OTHER, STRINGS[21]);
		registerColumnType(Types.JAVA_OBJECT, STRINGS[21]);
		registerColumnType(Types.DISTINCT, STRINGS[21]);
		registerColumnType(Types.STRUCT, STRINGS[21]);
		registerColumnType(Types.ARRAY, STRINGS[21]);
		registerColumnType(Types.REF, STRINGS[21]);
		registerColumnType(Types.DATALINK, STRINGS[21]);
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));
		registerColumnType(Types.NCHAR, getTypeName(Types.CHAR));
		registerColumnType(Types.NVARCHAR, STRINGS[20]);
		registerColumnType(Types.NVARCHAR, 0L, STRINGS[20]);
		registerColumnType(Types.NVARCHAR, 4000L, STRINGS[23]);
		registerColumnType(Types.LONGNVARCHAR, STRINGS[20]);
		registerColumnType(Types.NCLOB, STRINGS[20]);
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));
		// SQL Server specific datetimeoffset type
		registerColumnType(-155, STRINGS[11]);

		registerFunction(STRINGS[17], new VarArgsSQLFunction(StandardBasicTypes.STRING, STRINGS[2], STRINGS[28], ""));
		registerFunction(STRINGS[31], new SQLFunctionTemplate(StandardBasicTypes.STRING, STRINGS[24]));
		registerFunction(STRINGS[32], new StandardSQLFunction(STRINGS[12], StandardBasicTypes.INTEGER));
		registerFunction(STRINGS[22], new SQLServerRoundFunction());
	}

	/**
	 * @see com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn#getDropColumnString()
	 */
	@Override
	public String getDropColumnString()
	{
		return STRINGS[8];
	}

	/**
	 * @see org.hibernate.dialect.Dialect#qualifyIndexName()
	 */
	@Override
	public boolean qualifyIndexName()
	{
		return true;
	}

	@Override
	public MultiTableBulkIdStrategy getDefaultMultiTableBulkIdStrategy()
	{
		return new PersistentTableBulkIdStrategy();
	}

	@Override
	public boolean supportsAlterSessionSetSchema()
	{
		return false;
	}

	@Override
	public String getSessionSchemaSetterString(String schema)
	{
		throw new IllegalStateException(STRINGS[10]);
	}

	@Override
	public boolean supportsAlterSessionSetCatalog()
	{
		return true;
	}

	@Override
	public String getSessionCatalogSetterString(String schema)
	{
		return STRINGS[9] + schema;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.hibernate.dialect.Dialect#appendLockHint(org.hibernate.LockOptions, java.lang.String)
	 */
	@Override
	public String appendLockHint(LockOptions mode, String tableName)
	{
		return mode.getLockMode() == LockMode.UPGRADE_NOWAIT ? tableName + STRINGS[14] : super.appendLockHint(mode, tableName);
	}

	public int convertToFirstRowValue(int zeroBasedFirstResult)
	{
		return zeroBasedFirstResult;
	}

	/**
	 * @see org.hibernate.dialect.Dialect#getLimitString(java.lang.String, int, int)
	 */
	@Override
	public String getLimitString(String query, int offset, int limit)
	{
		if (offset > 0) throw new UnsupportedOperationException(STRINGS[5]);

		return new StringBuffer(query.length() + 8).append(query).insert(getAfterSelectInsertPoint(query), STRINGS[30] + limit).toString();
	}

	static int getAfterSelectInsertPoint(String sql)
	{
		final String lcsql = sql.toLowerCase();
		final int selectStartPos = lcsql.indexOf(STRINGS[16]);
		final int selectDistinctEndPos = selectStartPos + 6 + (sql.toLowerCase().indexOf(STRINGS[1]) == selectStartPos ? 9 : 0);
		return selectDistinctEndPos;
	}


	/**
	 * @see org.hibernate.dialect.Dialect#getLimitString(java.lang.String, boolean)
	 */
	@Override
	public String getLimitString(String querySelect, boolean hasOffset)
	{
		throw new UnsupportedOperationException(STRINGS[18] + this.getClass().getName());
	}

	/**
	 * @see com.pritalia.j2db.dialect.extensions.DialectExtensionIdentityInsert#getEnableIdeintityInsertString(java.lang.String)
	 */
	@Override
	public String getEnableIdeintityInsertString(String jdbcTableName)
	{
		return STRINGS[13] + jdbcTableName + STRINGS[34];
	}

	/**
	 * @see com.pritalia.j2db.dialect.extensions.DialectExtensionIdentityInsert#getDisableIdeintityInsertString(java.lang.String)
	 */
	@Override
	public String getDisableIdeintityInsertString(String jdbcTableName)
	{
		return STRINGS[33] + jdbcTableName + STRINGS[0];
	}


	@Override
	public boolean appendSettingToSql()
	{
		return true;
	}

	@Override
	public String getIdentitySetString(String jdbcTableName, String columnName, int serverLibPK)
	{
		return null;
	}

	@Override
	public String getProcedurecall(String newProcedure)
	{
		return STRINGS[6] +
			newProcedure.replace('(', ' ').replace("", "");
	}

	/**
	 * @see com.pritalia.j2db.dialect.extensions.DialectExtensionProcedureNameForCall#getProcedureNameForCall(java.lang.String)
	 */
	@Override
	public String getProcedureNameForCall(String procedureName)
	{
		if (procedureName != null)
		{
			int separatorIndex = procedureName.indexOf(';');
			if (separatorIndex != -1)
			{
				return procedureName.substring(0, separatorIndex);
			}
		}
		return procedureName;
	}

	@Override
	public void convertColumnMetaInfo(ColumnMetaInfo info)
	{
		if (info.type == Types.CHAR && STRINGS[4].equalsIgnoreCase(info.typeName))
		{
			info.isUUID = true;
			info.isNativetype = true;
		}
	}

	@Override
	public String getNativeColumntype(Column c)
	{
		if (c.hasFlag(4))
		{
			return STRINGS[3];
		}
		return null;
	}
}
