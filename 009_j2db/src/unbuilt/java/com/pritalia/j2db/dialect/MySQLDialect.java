/*
 * Configures a Hibernate MySQL dialect with this project's column type mappings and with SQL
 * fragments for dropping columns and indexes, setting the session schema, naming delete targets
 * and building LIKE escapes. A static initializer runs character arrays through fromCharsXor to
 * produce the type names and the indexed strings table before any instance exists. The constructor
 * and the registerVarcharTypes override then register those names against JDBC type codes. The
 * extension methods join fragments from the table with caller-supplied names. All state is static
 * and set once, so every instance shares the same names.
 */
package com.pritalia.j2db.dialect;

import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropIndex;
import com.pritalia.j2db.dialect.extensions.DialectExtensionLikeEscape;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSchemaSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUpdateWithAlias;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUseDerivedTableForUpdate;

public class MySQLDialect extends org.hibernate.dialect.MySQLDialect implements DialectExtensionDropColumn, DialectExtensionDropIndex, DialectExtensionSchemaSetter,
	DialectExtensionUseDerivedTableForUpdate, DialectExtensionUpdateWithAlias, DialectExtensionLikeEscape
{
	/**
	 * Type names shared by many JDBC codes; assigned in the static block, so they are ready before
	 * any constructor reads them.
	 */
	static final String BIT_TYPE;
	static final String NUMERIC_TYPE;
	static final String CLOB_TYPE;
	static final String BLOB_TYPE;

	/**
	 * Each slot has one role fixed by its readers: 4 for dropping a column, 12 and 13 for dropping
	 * an index, 2 for the schema setter, 5 and 6 for delete names.
	 */
	private final static String[] strings;	// Converted literal strings

	/**
	 * Runs once at class initialization, before any superclass constructor can call the
	 * registerVarcharTypes override, so every static that override reads is already set.
	 */
	static
	{
		BLOB_TYPE = fromCharsXor("".toCharArray());
		BIT_TYPE = fromCharsXor("".toCharArray());
		NUMERIC_TYPE = fromCharsXor("".toCharArray());
		CLOB_TYPE = fromCharsXor("".toCharArray());

		String[] temp_strings = new String[14];
		temp_strings[0] = fromCharsXor("".toCharArray());
		temp_strings[1] = fromCharsXor("".toCharArray());
		temp_strings[2] = fromCharsXor("".toCharArray());
		temp_strings[3] = fromCharsXor("".toCharArray());
		temp_strings[4] = fromCharsXor("".toCharArray());
		temp_strings[5] = fromCharsXor("".toCharArray());
		temp_strings[6] = fromCharsXor("".toCharArray());
		temp_strings[7] = fromCharsXor("".toCharArray());
		temp_strings[8] = fromCharsXor("".toCharArray());
		temp_strings[9] = fromCharsXor("".toCharArray());
		temp_strings[10] = fromCharsXor("".toCharArray());
		temp_strings[11] = fromCharsXor("".toCharArray());
		temp_strings[12] = fromCharsXor("".toCharArray());
		temp_strings[13] = fromCharsXor("".toCharArray());
		strings = temp_strings;
	}

	/**
	 * A call with a capacity adds a size bound for that code; Hibernate picks the smallest
	 * capacity not below the requested length and falls back to the unsized entry. For
	 * LONGVARCHAR, length 100 gives strings[9], 300 gives strings[7], 70000 gives strings[0], and
	 * anything above 16777215 gives CLOB_TYPE.
	 */
	public MySQLDialect()
	{
		registerColumnType(java.sql.Types.CHAR, strings[11]);
		registerColumnType(java.sql.Types.LONGVARBINARY, 0, BLOB_TYPE);
		registerColumnType(java.sql.Types.LONGVARBINARY, 255, strings[10]);
		registerColumnType(java.sql.Types.VARBINARY, 0, BLOB_TYPE);
		registerColumnType(java.sql.Types.VARBINARY, 255, strings[10]);
		registerColumnType(java.sql.Types.BLOB, 0, BLOB_TYPE);
		registerColumnType(java.sql.Types.CLOB, 0, CLOB_TYPE);
		registerColumnType(java.sql.Types.BOOLEAN, BIT_TYPE);
		registerColumnType(java.sql.Types.REAL, NUMERIC_TYPE);
		registerColumnType(java.sql.Types.DECIMAL, NUMERIC_TYPE);
		registerColumnType(java.sql.Types.LONGVARCHAR, CLOB_TYPE);
		registerColumnType(java.sql.Types.LONGVARCHAR, 0, CLOB_TYPE);
		registerColumnType(java.sql.Types.LONGVARCHAR, 16777215, strings[0]);
		registerColumnType(java.sql.Types.LONGVARCHAR, 65535, strings[7]);
		registerColumnType(java.sql.Types.LONGVARCHAR, 255, strings[9]);
		registerColumnType(java.sql.Types.BINARY, BLOB_TYPE);
		registerColumnType(java.sql.Types.NULL, BLOB_TYPE);
		registerColumnType(java.sql.Types.OTHER, BLOB_TYPE);
		registerColumnType(java.sql.Types.JAVA_OBJECT, BLOB_TYPE);
		registerColumnType(java.sql.Types.DISTINCT, BLOB_TYPE);
		registerColumnType(java.sql.Types.STRUCT, BLOB_TYPE);
		registerColumnType(java.sql.Types.ARRAY, BLOB_TYPE);
		registerColumnType(java.sql.Types.REF, BLOB_TYPE);
		registerColumnType(java.sql.Types.DATALINK, BLOB_TYPE);
		// Reads the INTEGER name the superclass already registered, so ROWID columns get the same
		// type as integers.
		registerColumnType(java.sql.Types.ROWID, getTypeName(java.sql.Types.INTEGER));
		registerColumnType(java.sql.Types.NCHAR, strings[8]);
		registerColumnType(java.sql.Types.LONGNVARCHAR, CLOB_TYPE);
		registerColumnType(java.sql.Types.LONGNVARCHAR, 0, CLOB_TYPE);
		registerColumnType(java.sql.Types.LONGNVARCHAR, 16777215, strings[0]);
		registerColumnType(java.sql.Types.LONGNVARCHAR, 65535, strings[7]);
		registerColumnType(java.sql.Types.LONGNVARCHAR, 255, strings[1]);
		// This class registers only a capacity-0 CLOB entry, so this copies the superclass's
		// unsized CLOB name.
		registerColumnType(java.sql.Types.NCLOB, getTypeName(java.sql.Types.CLOB));
		// JAVA_OBJECT was set to BLOB_TYPE above, so SQLXML gets BLOB_TYPE; placed before that
		// line, it would copy the superclass name instead.
		registerColumnType(java.sql.Types.SQLXML, getTypeName(java.sql.Types.JAVA_OBJECT));
	}

	/**
	 * Keeps the superclass VARCHAR mappings and layers size bounds on top: a length-0 VARCHAR or
	 * NVARCHAR maps to CLOB_TYPE, and an NVARCHAR longer than 16777215 falls back to the unsized
	 * CLOB_TYPE.
	 */
	@Override
	protected void registerVarcharTypes()
	{
		super.registerVarcharTypes();
		registerColumnType(java.sql.Types.VARCHAR, 0, CLOB_TYPE);
		registerColumnType(java.sql.Types.NVARCHAR, 0, CLOB_TYPE);
		registerColumnType(java.sql.Types.NVARCHAR, CLOB_TYPE);
		registerColumnType(java.sql.Types.NVARCHAR, 16777215, strings[0]);
		registerColumnType(java.sql.Types.NVARCHAR, 65535, strings[1]);
	}

	@Override
	public String getDropColumnString()
	{
		return strings[4];
	}

	@Override
	public String getDropIndexString(String indexName, String tableName)
	{
		// Puts the table name before the index name, joined by two fragments; neither name is
		// quoted or escaped here.
		return new StringBuilder(strings[13]).append(tableName).append(strings[12]).append(indexName).toString();
	}

	@Override
	public boolean supportsAlterSessionSetSchema()
	{
		return true;
	}

	@Override
	public String getSessionSchemaSetterString(String schemaName)
	{
		// Wraps the schema name in this dialect's open and close quote characters after the
		// fragment in strings[2].
		return new StringBuilder(strings[2]).append(openQuote()).append(schemaName).append(closeQuote()).toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pritalia.j2db.dialect.extensions.DialectExtensionUseDerivedTableForUpdate#useDerivedTableForUpdate()
	 */
	@Override
	public boolean useDerivedTableForUpdate()
	{
		return true;
	}

	@Override
	public String getDeleteTablename(String schema, String tableName)
	{
		// Names the table twice, around the schema: tableName, fragment, schema, fragment,
		// tableName. String.valueOf turns a null tableName into the text "null" instead of
		// throwing from the StringBuilder constructor.
		return new StringBuilder(String.valueOf(tableName)).append(strings[6]).append(schema).append(strings[5]).append(tableName).toString();
	}

	@Override
	public String getUpdateFromTablename(String schema, String tableName)
	{
		return null;
	}

	@Override
	public String getLikeEscapeString(char likeEscapeChar)
	{
		return new StringBuilder(strings[3]).append(likeEscapeChar != '\'' && likeEscapeChar != '\\' ? "" : "").append(likeEscapeChar).append("").toString();
	}

	/**
	 * XORs each char in place with a key that repeats every five positions, so position 7 uses the
	 * key for 7 % 5 = 2. It then interns the result so equal values share one String. The caller's
	 * array is overwritten.
	 */
	private static String fromCharsXor(char[] chars)
	{
		int temp_int = 0;
		do
		{
			int key;
			switch (temp_int % 5)
			{
				case 0 :
					key = 40;
					break;
				case 1 :
					key = 58;
					break;
				case 2 :
					key = 49;
					break;
				case 3 :
					key = 122;
					break;
				default :
					key = 47;
					break;
			}
			chars[temp_int] = (char)(chars[temp_int] ^ key);
			temp_int++;
		}
		while (temp_int < chars.length);
		return new String(chars).intern();
	}
}
