/*
 * Adapts Hibernate's MySQL 5 dialect to this library's dialect extensions. The constructor and
 * registerVarcharTypes map JDBC type codes to column type names, and some of those names depend on
 * column length. The extension methods build SQL fragments for dropping columns and indexes,
 * setting the session schema, paging queries, naming delete targets and LIKE escapes. The SQL text
 * comes from static fields that toChars, decode and keyFor fill at class initialization by XORing
 * each literal's characters with a key that repeats every five positions. Because those fields are
 * static, they are ready before any constructor runs.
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

public class MySQL5Dialect extends org.hibernate.dialect.MySQL5Dialect implements DialectExtensionDropColumn, DialectExtensionDropIndex,
	DialectExtensionSchemaSetter, DialectExtensionUseDerivedTableForUpdate, DialectExtensionColumnMetaInfoConverter, DialectExtensionUpdateWithAlias,
	DialectExtensionLikeEscape
{

	/**
	 * These four type names are registered for several codes below. As static fields they are
	 * built during class initialization, in textual order, before the strings table.
	 */
	public static String BIT = decode(toChars(""));

	public static String NUMERIC = decode(toChars(""));

	public static String CLOB = decode(toChars(""));

	public static String BLOB = decode(toChars(""));

	/**
	 * The methods below pick entries by the index in each trailing comment, so reordering entries
	 * changes their output.
	 */
	private final static String[] strings = { //
		decode(toChars("")), // 0
		decode(toChars("")), // 1
		decode(toChars("")), // 2
		decode(toChars("")), // 3
		decode(toChars("")), // 4
		decode(toChars("")), // 5
		decode(toChars("")), // 6
		decode(toChars("")), // 7
		decode(toChars("")), // 8
		decode(toChars("")), // 9
		decode(toChars("")), // 10
		decode(toChars("")), // 11
		decode(toChars("")), // 12
		decode(toChars("")), // 13
		decode(toChars("")) // 14
	};

	public MySQL5Dialect()
	{
		super();
		// A two-argument call sets the default name for a code. A call with a capacity adds a name
		// for lengths up to it, and the smallest fitting capacity wins.
		registerColumnType(Types.CHAR, strings[4]);
		registerColumnType(Types.BLOB, 0, BLOB);
		registerColumnType(Types.CLOB, 0, CLOB);

		// For VARBINARY, a length of 0 resolves to BLOB and a length of 255 resolves to
		// strings[10].
		registerColumnType(Types.VARBINARY, 0, BLOB);
		registerColumnType(Types.VARBINARY, 255, strings[10]);
		registerColumnType(Types.LONGVARBINARY, 255, strings[10]);
		registerColumnType(Types.BOOLEAN, BIT);
		registerColumnType(Types.REAL, NUMERIC);
		registerColumnType(Types.DECIMAL, NUMERIC);
		registerColumnType(Types.LONGVARCHAR, CLOB);
		registerColumnType(Types.LONGVARCHAR, 0, CLOB);
		// For LONGVARCHAR, length 0 gives CLOB, length 255 gives strings[9] and 16777215 gives
		// strings[6]. Capacity entries are keyed by size, so the order of these calls does not
		// matter.
		registerColumnType(Types.LONGVARCHAR, 16777215, strings[6]);
		registerColumnType(Types.LONGVARCHAR, 255, strings[9]);

		registerColumnType(Types.BINARY, BLOB);
		registerColumnType(Types.LONGVARBINARY, 0, BLOB);

		// Each of these eight codes gets BLOB as its default name.
		registerColumnType(Types.NULL, BLOB);
		registerColumnType(Types.OTHER, BLOB);
		registerColumnType(Types.JAVA_OBJECT, BLOB);
		registerColumnType(Types.DISTINCT, BLOB);
		registerColumnType(Types.STRUCT, BLOB);
		registerColumnType(Types.ARRAY, BLOB);
		registerColumnType(Types.REF, BLOB);
		registerColumnType(Types.DATALINK, BLOB);

		// getTypeName reads the default stored at that moment, so ROWID copies whatever INTEGER
		// name super() left.
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));
		registerColumnType(Types.NCHAR, strings[7]);
		registerColumnType(Types.LONGNVARCHAR, CLOB);
		registerColumnType(Types.LONGNVARCHAR, 0, CLOB);
		registerColumnType(Types.LONGNVARCHAR, 16777215, strings[6]);
		registerColumnType(Types.LONGNVARCHAR, 65535, strings[5]);
		registerColumnType(Types.LONGNVARCHAR, 255, strings[8]);

		registerColumnType(Types.NCLOB, CLOB);
		// This must stay after the JAVA_OBJECT registration above, because it copies that default
		// and so gives SQLXML the name BLOB.
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));
	}

	@Override
	protected void registerVarcharTypes()
	{
		// Keeps the superclass's varchar entries, then adds or replaces capacities. It uses only
		// static fields, so it works even when a superclass constructor calls it.
		super.registerVarcharTypes();
		// A VARCHAR or NVARCHAR length of 0 resolves to CLOB. NVARCHAR lengths of 65535 and
		// 16777215 resolve to strings[8] and strings[6].
		registerColumnType(Types.VARCHAR, 0, CLOB);
		registerColumnType(Types.NVARCHAR, 0, CLOB);
		registerColumnType(Types.NVARCHAR, CLOB);
		registerColumnType(Types.NVARCHAR, 16777215, strings[6]);
		registerColumnType(Types.NVARCHAR, 65535, strings[8]);
	}

	@Override
	public void convertColumnMetaInfo(ColumnMetaInfo columnMetaInfo)
	{
		// Changes the passed object in place. For example, a REAL with length 10 and scale 0
		// becomes FLOAT, while length 15 or scale 2 stays REAL.
		if (columnMetaInfo.type == Types.REAL && columnMetaInfo.length <= 12 && columnMetaInfo.scale == 0)
		{
			columnMetaInfo.type = Types.FLOAT;
		}
	}

	@Override
	public String getDropColumnString()
	{
		return strings[3];
	}

	@Override
	public String getDropIndexString(String tablename, String name)
	{
		// Produces strings[13] + index name + strings[12] + table name, with both names inserted
		// as given.
		return new StringBuilder(strings[13]).append(name).append(strings[12]).append(tablename).toString();
	}

	@Override
	public boolean supportsAlterSessionSetSchema()
	{
		return true;
	}

	@Override
	public String getSessionSchemaSetterString(String schemaName)
	{
		// The schema name is placed between the dialect's open and close quote characters, after
		// the strings[2] prefix.
		return new StringBuilder(strings[2]).append(openQuote()).append(schemaName).append(closeQuote()).toString();
	}

	@Override
	public String getLimitString(String query, boolean hasOffset)
	{
		// If the trimmed query ends with the strings[11] suffix (case-sensitive), the suffix is
		// removed and super pages the rest. The suffix is then appended after one space so it
		// stays last; for example, "Q S" becomes limit(Q) + " S".
		String trimmedSQL = query.trim();
		String suffix = strings[11];
		if (trimmedSQL.endsWith(suffix))
		{
			return new StringBuilder(String.valueOf(super.getLimitString(trimmedSQL.substring(0, trimmedSQL.length() - suffix.length()).trim(), hasOffset))).append(
				' ').append(suffix).toString();
		}
		// Without the suffix, the original untrimmed query goes to super.
		return super.getLimitString(query, hasOffset);
	}

	@Override
	public boolean useDerivedTableForUpdate()
	{
		return true;
	}

	@Override
	public String getDeleteTablename(String entityName, String tablename)
	{
		// Yields tablename + strings[0] + entityName + strings[1] + tablename. A null tablename
		// becomes the text null.
		return new StringBuilder(String.valueOf(tablename)).append(strings[0]).append(entityName).append(strings[1]).append(tablename).toString();
	}

	@Override
	public String getUpdateFromTablename(String entityName, String tablename)
	{
		// Returns null for every entity and table name.
		return null;
	}

	@Override
	public String getLikeEscapeString(char escape)
	{
		return new StringBuilder(strings[14]).append((escape != '\'' && escape != '\\') ? "" : "").append(escape).append("").toString();
	}

	// First step of unscrambling a string constant: a single character gets an extra XOR.
	private static char[] toChars(String scrambled)
	{
		// toCharArray returns a fresh array, so the in-place changes here and in decode never
		// touch the literal. Only a length-1 input gets the 0x35 step, which comes on top of
		// decode's key for position 0.
		char[] chars = scrambled.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x35;
		}
		return chars;
	}

	// Reverses the XOR scrambling of the string constants.
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ keyFor(i));
		}
		// intern() makes equal decoded values share one String instance.
		return new String(chars).intern();
	}

	private static int keyFor(int index)
	{
		// Keys repeat every five positions: index 7 gives 7 % 5 = 2 and key 115, the same as index
		// 2.
		switch (index % 5)
		{
			case 0 :
				return 85;
			case 1 :
				return 64;
			case 2 :
				return 115;
			case 3 :
				return 124;
			default :
				return 53;
		}
	}

}
