package com.pritalia.j2db.dialect;

import com.pritalia.j2db.dialect.extensions.DialectExtensionCatalogSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionColumnMetaInfoConverter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionIdentityInsert;
import com.pritalia.j2db.dialect.extensions.DialectExtensionNativeColumntype;
import com.pritalia.j2db.dialect.extensions.DialectExtensionProcedureCaller;
import com.pritalia.j2db.dialect.extensions.DialectExtensionProcedureNameForCall;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSchemaSetter;
import com.pritalia.j2db.dialect.extensions.DialectInitializeMe;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;

import java.sql.DatabaseMetaData;
import java.sql.Types;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.type.StandardBasicTypes;

/**
 * Extension of hibernate's default microsoft sql server 2008 dialect.
 */
public class SQLServer2008Dialect extends org.hibernate.dialect.SQLServer2008Dialect
	implements DialectExtensionDropColumn, DialectExtensionSchemaSetter, DialectExtensionCatalogSetter, DialectExtensionIdentityInsert,
	DialectInitializeMe, DialectExtensionProcedureNameForCall, DialectExtensionProcedureCaller,
	DialectExtensionColumnMetaInfoConverter, DialectExtensionNativeColumntype, SQLServerDialectExtensionResultsetGet, SQLServerDialectExtension
{
	private static final String[] STRINGS;

	// unpacks the encoded string table used below
	static
	{
		String[] decoded = new String[32];
		int count = 0;
		String[] packedParts = { "", "" };
		char[] firstChunkLengths = { '\u0014', '\u0004' };
		int[] keys = { 62, 74 };
		for (int part = 0; part < packedParts.length; part++)
		{
			String packed = packedParts[part];
			int length = packed.length();
			char chunkLength = firstChunkLengths[part];
			int position = 0;
			while (true)
			{
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do
				{
					int mask;
					switch (index % 7)
					{
						case 0 :
							mask = 91;
							break;
						case 1 :
							mask = 94;
							break;
						case 2 :
							mask = 70;
							break;
						case 3 :
							mask = 53;
							break;
						case 4 :
							mask = 26;
							break;
						case 5 :
							mask = 31;
							break;
						default :
							mask = 80;
							break;
					}
					chars[index] = (char)(chars[index] ^ (keys[part] ^ mask));
					index++;
				}
				while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((position += chunkLength) >= length) break;
				chunkLength = packed.charAt(position);
				position++;
			}
		}
		STRINGS = decoded;
	}

	public SQLServer2008Dialect()
	{
		super();
		registerColumnType(Types.CHAR, STRINGS[4]);
		registerColumnType(Types.VARCHAR, STRINGS[6]);
		registerColumnType(Types.VARCHAR, 0, STRINGS[27]);
		registerColumnType(Types.VARCHAR, 4000, STRINGS[16]);
		registerColumnType(Types.CLOB, STRINGS[27]);

		// for binary data:
		registerColumnType(Types.VARBINARY, STRINGS[29]);
		registerColumnType(Types.VARBINARY, 0, STRINGS[17]);
		registerColumnType(Types.LONGVARBINARY, STRINGS[17]);

		registerColumnType(Types.BLOB, STRINGS[17]);
		registerColumnType(Types.BOOLEAN, STRINGS[28]);
		registerColumnType(Types.REAL, STRINGS[31]);
		registerColumnType(Types.DECIMAL, STRINGS[10]);
		registerColumnType(Types.LONGVARCHAR, STRINGS[27]);
		registerColumnType(Types.BINARY, STRINGS[17]);
		registerColumnType(Types.NULL, STRINGS[17]);
		registerColumnType(1111, STRINGS[17]);
		registerColumnType(Types.JAVA_OBJECT, STRINGS[17]);
		registerColumnType(Types.DISTINCT, STRINGS[17]);
		registerColumnType(Types.STRUCT, STRINGS[17]);
		registerColumnType(Types.ARRAY, STRINGS[17]);
		registerColumnType(Types.REF, STRINGS[17]);
		registerColumnType(Types.DATALINK, STRINGS[17]);
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));
		registerColumnType(Types.NCHAR, getTypeName(Types.CHAR));
		registerColumnType(Types.NVARCHAR, STRINGS[27]);
		registerColumnType(Types.NVARCHAR, 0, STRINGS[27]);
		registerColumnType(Types.NVARCHAR, 4000, STRINGS[13]);
		registerColumnType(Types.LONGNVARCHAR, STRINGS[27]);
		registerColumnType(Types.NCLOB, STRINGS[27]);

		// for xml casts
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));

		// sql server datetimeoffset
		registerColumnType(-155, STRINGS[18]);

		registerFunction(STRINGS[24], new VarArgsSQLFunction(StandardBasicTypes.STRING, STRINGS[26], STRINGS[20], ""));
		registerFunction(STRINGS[15], new SQLFunctionTemplate(StandardBasicTypes.STRING, STRINGS[9]));
		registerFunction(STRINGS[21], new StandardSQLFunction(STRINGS[1], StandardBasicTypes.INTEGER));
		registerFunction(STRINGS[14], new SQLServerRoundFunction());
	}

	@Override
	public void initialize(DatabaseMetaData metaData, Settings settings)
	{
		try
		{
			String driverName = metaData.getDriverName();
			if (driverName != null && driverName.toLowerCase().indexOf(STRINGS[19]) >= 0)
			{
				registerColumnType(Types.TIMESTAMP, STRINGS[2]);
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	/**
	 * @see com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn#getDropColumnString()
	 */
	@Override
	public String getDropColumnString()
	{
		return STRINGS[22];
	}

	@Override
	public boolean qualifyIndexName()
	{
		return true;
	}

	// Dialect extensions


	@Override
	public boolean supportsAlterSessionSetSchema()
	{
		return false; // not supported
	}

	@Override
	public String getSessionSchemaSetterString(String newValue)
	{
		throw new IllegalStateException(STRINGS[11]);
	}

	@Override
	public boolean supportsAlterSessionSetCatalog()
	{
		return true;
	}

	@Override
	public String getSessionCatalogSetterString(String catalog)
	{
		return STRINGS[30] + catalog;
	}


	@Override
	public String appendLockHint(LockOptions lockOptions, String tableName)
	{
		if (lockOptions.getLockMode() == LockMode.UPGRADE_NOWAIT) return tableName + STRINGS[7];
		return super.appendLockHint(lockOptions, tableName);
	}

	/**
	 * @see com.pritalia.j2db.dialect.extensions.DialectExtensionIdentityInsert#getEnableIdeintityInsertString(java.lang.String)
	 */
	@Override
	public String getEnableIdeintityInsertString(String table)
	{
		return STRINGS[0] + table + STRINGS[12];
	}

	/**
	 * @see com.pritalia.j2db.dialect.extensions.DialectExtensionIdentityInsert#getDisableIdeintityInsertString(java.lang.String)
	 */
	@Override
	public String getDisableIdeintityInsertString(String table)
	{
		return STRINGS[25] + table + STRINGS[8];
	}

	@Override
	public boolean appendSettingToSql()
	{
		return true;
	}

	@Override
	public String getIdentitySetString(String tableName, String columnName, int type)
	{
		return null;
	}

	// DialectExtensionProcedureCaller
	@Override
	public String getProcedurecall(String query)
	{
		return STRINGS[5] + query.replace('(', ' ').replace("", "");
	}

	/**
	 * @see com.pritalia.j2db.dialect.extensions.DialectExtensionProcedureNameForCall#getProcedureNameForCall(java.lang.String)
	 */
	@Override
	public String getProcedureNameForCall(String procedureExpression)
	{
		if (procedureExpression != null)
		{
			int index = procedureExpression.indexOf(';');
			if (index != -1) return procedureExpression.substring(0, index);
		}
		return procedureExpression;
	}


	/*
	 * _____________________________________________________________ Conversion performed by SQLServer2008Dialect column metadata info
	 */
	@Override
	public void convertColumnMetaInfo(ColumnMetaInfo columninfo)
	{
		if (columninfo.type == Types.CHAR)
		{
			if (STRINGS[23].equalsIgnoreCase(columninfo.typeName))
			{
				columninfo.isUUID = true;
				columninfo.isNativetype = true;

			}
		}
	}

	@Override
	public String getNativeColumntype(Column column)
	{
		if (column.hasFlag(4))
		{
			return STRINGS[3];
		}

		return null;
	}
}
