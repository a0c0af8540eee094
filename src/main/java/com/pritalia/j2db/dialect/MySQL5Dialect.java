/*
 * Configures a Hibernate MySQL 5 dialect with this project's column type mappings, metadata
 * conversion, LIMIT handling and SQL fragments for drops, the session schema, delete targets and
 * LIKE escapes. A static initializer passes each literal through toCharsXor and then fromCharsXor
 * to fill the strings table and the four type-name fields. The constructor and the
 * registerVarcharTypes override register those names against JDBC codes. The other methods build
 * SQL by joining table slots with caller-supplied names.
 */
package com.pritalia.j2db.dialect;

import java.sql.Types;

import com.pritalia.j2db.dialect.extensions.DialectExtensionColumnMetaInfoConverter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropIndex;
import com.pritalia.j2db.dialect.extensions.DialectExtensionLikeEscape;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSchemaSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUpdateWithAlias;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUseDerivedTableForUpdate;

public class MySQL5Dialect extends org.hibernate.dialect.MySQL5Dialect
		implements DialectExtensionDropColumn, DialectExtensionDropIndex, DialectExtensionSchemaSetter, DialectExtensionUseDerivedTableForUpdate,
		DialectExtensionColumnMetaInfoConverter, DialectExtensionUpdateWithAlias, DialectExtensionLikeEscape
{
	/**
	 * Public and not final, so other code can reassign them; each value in effect when a dialect
	 * is constructed is what gets registered.
	 */
	public static String BIT;
	public static String NUMERIC;
	public static String CLOB;
	public static String BLOB;

	/**
	 * Slots by role: 7 and 8 drop index, 9 drop column, 10 LIKE escape, 11 session schema, 12 and
	 * 13 delete name, 14 the LIMIT suffix.
	 */
	private final static String[] strings;	// Converted literal strings

	/**
	 * Runs once at class initialization, before any superclass constructor can reach
	 * registerVarcharTypes, so CLOB and strings are set when that override reads them.
	 */
	static
	{
		String[] temp_strings = new String[15];
		temp_strings[0] = fromCharsXor(toCharsXor(""));
		temp_strings[1] = fromCharsXor(toCharsXor(""));
		temp_strings[2] = fromCharsXor(toCharsXor(""));
		temp_strings[3] = fromCharsXor(toCharsXor(""));
		temp_strings[4] = fromCharsXor(toCharsXor(""));
		temp_strings[5] = fromCharsXor(toCharsXor(""));
		temp_strings[6] = fromCharsXor(toCharsXor(""));
		temp_strings[7] = fromCharsXor(toCharsXor(""));
		temp_strings[8] = fromCharsXor(toCharsXor(""));
		temp_strings[9] = fromCharsXor(toCharsXor(""));
		temp_strings[10] = fromCharsXor(toCharsXor(""));
		temp_strings[11] = fromCharsXor(toCharsXor(""));
		temp_strings[12] = fromCharsXor(toCharsXor(""));
		temp_strings[13] = fromCharsXor(toCharsXor(""));
		temp_strings[14] = fromCharsXor(toCharsXor(""));
		strings = temp_strings;

		BIT = fromCharsXor(toCharsXor(""));
		NUMERIC = fromCharsXor(toCharsXor(""));
		CLOB = fromCharsXor(toCharsXor(""));
		BLOB = fromCharsXor(toCharsXor(""));
	}

	/**
	 * Hibernate picks the smallest registered capacity not below the requested length, else the
	 * unsized entry. For a length of 1000, LONGNVARCHAR gives strings[5] (bound 65535), while
	 * LONGVARCHAR, which has no 65535 bound, gives strings[3].
	 */
	public MySQL5Dialect()
	{
		registerColumnType(Types.CHAR, strings[4]);
		registerColumnType(Types.BLOB, 0, BLOB);
		registerColumnType(Types.CLOB, 0, CLOB);
		registerColumnType(Types.VARBINARY, 0, BLOB);
		registerColumnType(Types.VARBINARY, 255, strings[0]);
		registerColumnType(Types.LONGVARBINARY, 255, strings[0]);
		registerColumnType(Types.BOOLEAN, BIT);
		registerColumnType(Types.REAL, NUMERIC);
		registerColumnType(Types.DECIMAL, NUMERIC);
		registerColumnType(Types.LONGVARCHAR, CLOB);
		registerColumnType(Types.LONGVARCHAR, 0, CLOB);
		registerColumnType(Types.LONGVARCHAR, 16777215, strings[3]);
		registerColumnType(Types.LONGVARCHAR, 255, strings[1]);
		registerColumnType(Types.BINARY, BLOB);
		registerColumnType(Types.LONGVARBINARY, 0, BLOB);
		registerColumnType(Types.NULL, BLOB);
		registerColumnType(Types.OTHER, BLOB);
		registerColumnType(Types.JAVA_OBJECT, BLOB);
		registerColumnType(Types.DISTINCT, BLOB);
		registerColumnType(Types.STRUCT, BLOB);
		registerColumnType(Types.ARRAY, BLOB);
		registerColumnType(Types.REF, BLOB);
		registerColumnType(Types.DATALINK, BLOB);
		// Copies the INTEGER name the superclass already registered.
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));
		registerColumnType(Types.NCHAR, strings[6]);
		registerColumnType(Types.LONGNVARCHAR, CLOB);
		registerColumnType(Types.LONGNVARCHAR, 0, CLOB);
		registerColumnType(Types.LONGNVARCHAR, 16777215, strings[3]);
		registerColumnType(Types.LONGNVARCHAR, 65535, strings[5]);
		registerColumnType(Types.LONGNVARCHAR, 255, strings[2]);
		registerColumnType(Types.NCLOB, CLOB);
		// JAVA_OBJECT was set to BLOB above, so SQLXML maps to BLOB; this must stay after that
		// line.
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));
	}

	/**
	 * Adds bounds over the superclass VARCHAR mappings: length 0 maps to CLOB, 300 to strings[2],
	 * 70000 to strings[3], and above 16777215 to the unsized CLOB.
	 */
	@Override
	protected void registerVarcharTypes()
	{
		super.registerVarcharTypes();
		registerColumnType(Types.VARCHAR, 0, CLOB);
		registerColumnType(Types.NVARCHAR, 0, CLOB);
		registerColumnType(Types.NVARCHAR, CLOB);
		registerColumnType(Types.NVARCHAR, 16777215, strings[3]);
		registerColumnType(Types.NVARCHAR, 65535, strings[2]);
	}

	/**
	 * Changes the metadata in place: REAL with length 12 and scale 0 becomes FLOAT, while length
	 * 13, or scale 2, stays REAL.
	 */
	@Override
	public void convertColumnMetaInfo(ColumnMetaInfo columnMetaInfo)
	{
		if (columnMetaInfo.type == Types.REAL && columnMetaInfo.length <= 12 && columnMetaInfo.scale == 0)
		{
			columnMetaInfo.type = Types.FLOAT;
		}
	}

	@Override
	public String getDropColumnString()
	{
		return strings[9];
	}

	@Override
	public String getDropIndexString(String indexName, String tableName)
	{
		return new StringBuilder(strings[7]).append(tableName).append(strings[8]).append(indexName).toString();
	}

	@Override
	public boolean supportsAlterSessionSetSchema()
	{
		return true;
	}

	@Override
	public String getSessionSchemaSetterString(String schemaName)
	{
		return new StringBuilder(strings[11]).append(openQuote()).append(schemaName).append(closeQuote()).toString();
	}

	/**
	 * When the trimmed query ends with the suffix, the limit is built on the query without it and
	 * the suffix is re-added after a space. For "q S" with suffix S, the result is the
	 * superclass's limit of "q" followed by " S". String.valueOf keeps a null superclass result
	 * from throwing.
	 */
	@Override
	public String getLimitString(String query, boolean hasOffset)
	{
		String queryTrimmed = query.trim();
		String suffix = strings[14];
		if (queryTrimmed.endsWith(suffix))
		{
			// apply the limit to the query without the suffix, then put the suffix back at the end
			return new StringBuilder(String.valueOf(super.getLimitString(queryTrimmed.substring(0, queryTrimmed.length() - suffix.length()).trim(), hasOffset)))
				.append(' ').append(suffix).toString();
		}
		// Only the suffix test uses the trimmed text; other queries go to the superclass
		// unchanged.
		return super.getLimitString(query, hasOffset);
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
		// Names the table twice, around the schema; a null tableName becomes the text "null"
		// rather than throwing.
		return new StringBuilder(String.valueOf(tableName)).append(strings[12]).append(schema).append(strings[13]).append(tableName).toString();
	}

	@Override
	public String getUpdateFromTablename(String schema, String tableName)
	{
		return null;
	}

	@Override
	public String getLikeEscapeString(char likeEscapeChar)
	{
		return new StringBuilder(strings[10]).append(likeEscapeChar != '\'' && likeEscapeChar != '\\' ? "" : "").append(likeEscapeChar).append("").toString();
	}

	/**
	 * XORs each char in place with a key that repeats every five positions, then interns the
	 * result.
	 */
	private static String fromCharsXor(char[] chars)
	{
		int temp_int = 0;
		// The do-while would otherwise read index 0 of an empty array.
		if (chars.length == 0) return "";
		do
		{
			int key;
			switch (temp_int % 5)
			{
				case 0 :
					key = 16;
					break;
				case 1 :
					key = 62;
					break;
				case 2 :
					key = 37;
					break;
				case 3 :
					key = 110;
					break;
				default :
					key = 33;
					break;
			}
			chars[temp_int] = (char)(chars[temp_int] ^ key);
			temp_int++;
		}
		while (temp_int < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Only one-character strings change: their char is XORed with 0x21. Others pass through as
	 * their char array. toCharArray yields a new array, so fromCharsXor may overwrite it.
	 */
	private static char[] toCharsXor(String str)
	{
		char[] temp_chars = str.toCharArray();
		if (temp_chars.length == 1)
		{
			temp_chars[0] ^= 0x21;
		}
		return temp_chars;
	}
}
