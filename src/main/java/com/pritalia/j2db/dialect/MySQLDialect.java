/*
 * Adapts Hibernate's older MySQL dialect with the same pattern. The constructor and the varchar
 * hook register column type names drawn from a static string table, and the other methods assemble
 * SQL fragments for the dialect extension interfaces: dropping columns and indexes, session
 * schema, delete and update with aliases, and LIKE escapes. The static block fills the table and
 * four type-name constants once at class load through fromCharBuffer, and every instance then
 * shares those interned strings. Unlike MySQL5Dialect, limits and column metadata are left to the
 * superclass.
 */
package com.pritalia.j2db.dialect;

import java.sql.Types;

import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropIndex;
import com.pritalia.j2db.dialect.extensions.DialectExtensionLikeEscape;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSchemaSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUpdateWithAlias;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUseDerivedTableForUpdate;

public class MySQLDialect extends org.hibernate.dialect.MySQLDialect implements DialectExtensionDropColumn, DialectExtensionDropIndex,
	DialectExtensionSchemaSetter, DialectExtensionUseDerivedTableForUpdate, DialectExtensionUpdateWithAlias, DialectExtensionLikeEscape
{
	/**
	 * These are package-private and final, and are assigned only in the static block.
	 */
	final static String BIT_TYPE, NUMERIC_TYPE, CLOB_TYPE, BLOB_TYPE;

	/**
	 * Fourteen slots, indexed directly by the constructor, the varchar hook and the fragment
	 * methods, so moving a value means changing every use.
	 */
	private static final String[] decodedStrings;

	/**
	 * One local carries each result to its slot. Slots 0 to 13 are filled first and then the four
	 * constants, all before any constructor or the superclass's call into registerVarcharTypes.
	 */
	static
	{
		decodedStrings = new String[14];

		String result = fromCharBuffer("".toCharArray());
		decodedStrings[0] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[1] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[2] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[3] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[4] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[5] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[6] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[7] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[8] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[9] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[10] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[11] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[12] = result;
		result = fromCharBuffer("".toCharArray());
		decodedStrings[13] = result;
		result = fromCharBuffer("".toCharArray());
		BIT_TYPE = result;
		result = fromCharBuffer("".toCharArray());
		NUMERIC_TYPE = result;
		result = fromCharBuffer("".toCharArray());
		CLOB_TYPE = result;
		result = fromCharBuffer("".toCharArray());
		BLOB_TYPE = result;
	}

	public MySQLDialect()
	{
		super();

		// LONGVARBINARY and VARBINARY each get a capacity-0 BLOB entry and a 255 entry. A length
		// of 200 picks decodedStrings[1], while 300 fits no tier and falls back to the code's
		// default name, which this class does not set.
		registerColumnType(Types.CHAR, decodedStrings[6]);
		registerColumnType(Types.LONGVARBINARY, 0, BLOB_TYPE);
		registerColumnType(Types.LONGVARBINARY, 255, decodedStrings[1]);
		registerColumnType(Types.VARBINARY, 0, BLOB_TYPE);
		registerColumnType(Types.VARBINARY, 255, decodedStrings[1]);
		registerColumnType(Types.BLOB, 0, BLOB_TYPE);
		registerColumnType(Types.CLOB, 0, CLOB_TYPE);
		registerColumnType(Types.BOOLEAN, BIT_TYPE);
		registerColumnType(Types.REAL, NUMERIC_TYPE);
		registerColumnType(Types.DECIMAL, NUMERIC_TYPE);

		registerColumnType(Types.LONGVARCHAR, CLOB_TYPE);
		registerColumnType(Types.LONGVARCHAR, 0, CLOB_TYPE);
		// The LONGVARCHAR tiers are 255, 65535 and 16777215 above the capacity-0 entry. Lengths
		// 300 and 1000 both pick decodedStrings[7], 100 picks decodedStrings[5], and anything
		// beyond 16777215 uses the CLOB default.
		registerColumnType(Types.LONGVARCHAR, 16777215, decodedStrings[4]);
		registerColumnType(Types.LONGVARCHAR, 65535, decodedStrings[7]);
		registerColumnType(Types.LONGVARCHAR, 255, decodedStrings[5]);

		registerColumnType(Types.BINARY, BLOB_TYPE);
		registerColumnType(Types.NULL, BLOB_TYPE);
		registerColumnType(Types.OTHER, BLOB_TYPE);
		registerColumnType(Types.JAVA_OBJECT, BLOB_TYPE);
		registerColumnType(Types.DISTINCT, BLOB_TYPE);
		registerColumnType(Types.STRUCT, BLOB_TYPE);
		registerColumnType(Types.ARRAY, BLOB_TYPE);
		registerColumnType(Types.REF, BLOB_TYPE);
		registerColumnType(Types.DATALINK, BLOB_TYPE);
		// ROWID copies the name the superclass gave INTEGER.
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));

		registerColumnType(Types.NCHAR, decodedStrings[3]);
		registerColumnType(Types.LONGNVARCHAR, CLOB_TYPE);
		registerColumnType(Types.LONGNVARCHAR, 0, CLOB_TYPE);
		registerColumnType(Types.LONGNVARCHAR, 16777215, decodedStrings[4]);
		registerColumnType(Types.LONGNVARCHAR, 65535, decodedStrings[7]);
		registerColumnType(Types.LONGNVARCHAR, 255, decodedStrings[2]);
		// NCLOB takes CLOB's default as it stands now, which comes from the superclass, since this
		// class adds only a capacity-0 CLOB entry.
		registerColumnType(Types.NCLOB, getTypeName(Types.CLOB));
		// This must follow the JAVA_OBJECT registration above to receive the BLOB name.
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));
	}

	/**
	 * The superclass constructor calls this hook before this constructor's body runs, so it uses
	 * only static fields. NVARCHAR gets decodedStrings[2] up to 65535, decodedStrings[4] up to
	 * 16777215, and the CLOB default beyond.
	 */
	@Override
	protected void registerVarcharTypes()
	{
		super.registerVarcharTypes();

		registerColumnType(Types.VARCHAR, 0, CLOB_TYPE);

		registerColumnType(Types.NVARCHAR, 0, CLOB_TYPE);
		registerColumnType(Types.NVARCHAR, CLOB_TYPE);
		registerColumnType(Types.NVARCHAR, 16777215, decodedStrings[4]);
		registerColumnType(Types.NVARCHAR, 65535, decodedStrings[2]);
	}

	@Override
	public String getDropColumnString()
	{
		return decodedStrings[10];
	}

	@Override
	public String getDropIndexString(String tableName, String indexOrConstraintName)
	{
		// The result is prefix, index name, separator, then table name, with no quoting.
		return new StringBuilder(decodedStrings[13]).append(indexOrConstraintName).append(decodedStrings[12]).append(tableName).toString();
	}

	@Override
	public boolean supportsAlterSessionSetSchema()
	{
		return true;
	}

	@Override
	public String getSessionSchemaSetterString(String schemaName)
	{
		// The schema name sits between the dialect's quote characters after a fixed prefix and is
		// not escaped.
		return new StringBuilder(decodedStrings[0]).append(openQuote()).append(schemaName).append(closeQuote()).toString();
	}

	@Override
	public boolean useDerivedTableForUpdate()
	{
		return true;
	}

	@Override
	public String getDeleteTablename(String tableName, String tableAlias)
	{
		// Produces alias, separator, table name, separator, alias.
		return new StringBuilder().append(tableAlias).append(decodedStrings[8]).append(tableName).append(decodedStrings[9]).append(tableAlias).toString();
	}

	@Override
	public String getUpdateFromTablename(String tableName, String tableAlias)
	{
		// Returns null for every table and alias.
		return null;
	}

	@Override
	public String getLikeEscapeString(char escape_char)
	{
		// Concatenates a prefix, a literal chosen by whether escape_char is a single quote or
		// backslash, the character itself and a closing literal.
		return new StringBuilder().append(decodedStrings[11]).append(escape_char == '\'' || escape_char == '\\' ? "" : "").append(escape_char).append("").toString();
	}

	// XORs each character with a rotating five-value key
	private static String fromCharBuffer(final char[] result)
	{
		// The keys for i%5 = 0..4 are 120, 94, 71, 63 and 9, and the array is changed in place.
		// Applying the same loop again restores the input.
		for (int i = 0; i < result.length; i++)
		{
			switch (i % 5)
			{
				default :
					result[i] = (char)(result[i] ^ 9);
					break;

				case 0 :
					result[i] = (char)(result[i] ^ 120);
					break;

				case 1 :
					result[i] = (char)(result[i] ^ 94);
					break;

				case 2 :
					result[i] = (char)(result[i] ^ 71);
					break;

				case 3 :
					result[i] = (char)(result[i] ^ 63);
					break;
			}
		}
		// Interning makes equal results share one pooled instance.
		return new String(result).intern();
	}
}
