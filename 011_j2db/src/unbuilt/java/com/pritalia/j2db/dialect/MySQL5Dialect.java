/*
 * Tailors Hibernate's MySQL 5 dialect in two ways. The constructor and the varchar hook remap JDBC
 * type codes to column type names taken from a static string table. The remaining methods assemble
 * SQL fragments for the program's dialect extension interfaces: dropping columns and indexes,
 * setting the session schema, delete and update with aliases, LIKE escapes and limits. The static
 * initializer fills that table and the four public type-name fields once, at class load, through
 * toCharBuffer and fromCharBuffer, so every instance and fragment method reads the same interned
 * strings.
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
	 * These are read by the constructor and registerVarcharTypes. Registration stores the string
	 * it is handed, so reassigning one of these non-final fields affects only dialects constructed
	 * afterwards.
	 */
	public static String BIT, NUMERIC, CLOB, BLOB;

	/**
	 * Fifteen slots, each filled exactly once by the static block. The constructor, the varchar
	 * hook and the fragment methods index into it directly, so moving a value means changing every
	 * use.
	 */
	private static final String[] decodedStrings = new String[15];

	/**
	 * Runs once at class load, before any constructor, so the superclass constructor's call into
	 * registerVarcharTypes already sees filled fields. The order of the slot assignments has no
	 * effect, since each call is independent.
	 */
	static
	{
		decodedStrings[1] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[3] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[6] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[4] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[0] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[2] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[5] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[9] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[10] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[8] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[13] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[12] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[11] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[14] = fromCharBuffer(toCharBuffer(""));
		decodedStrings[7] = fromCharBuffer(toCharBuffer(""));
		BIT = fromCharBuffer(toCharBuffer(""));
		NUMERIC = fromCharBuffer(toCharBuffer(""));
		CLOB = fromCharBuffer(toCharBuffer(""));
		BLOB = fromCharBuffer(toCharBuffer(""));
	}

	public MySQL5Dialect()
	{
		super();

		// The three-argument form adds a size-bounded entry. For a requested length, Hibernate
		// picks the entry with the smallest capacity not below it, and otherwise the default set
		// by the two-argument form.
		registerColumnType(Types.CHAR, decodedStrings[3]);
		registerColumnType(Types.BLOB, 0, BLOB);
		registerColumnType(Types.CLOB, 0, CLOB);
		registerColumnType(Types.VARBINARY, 0, BLOB);
		registerColumnType(Types.VARBINARY, 255, decodedStrings[6]);
		registerColumnType(Types.LONGVARBINARY, 255, decodedStrings[6]);

		registerColumnType(Types.BOOLEAN, BIT);
		registerColumnType(Types.REAL, NUMERIC);
		registerColumnType(Types.DECIMAL, NUMERIC);

		registerColumnType(Types.LONGVARCHAR, CLOB);
		registerColumnType(Types.LONGVARCHAR, 0, CLOB);
		// For a LONGVARCHAR of length 1000 the capacities are 0, 255 and 16777215, so 16777215 is
		// the smallest that fits and decodedStrings[4] is chosen. Length 100 picks the 255 entry,
		// and anything longer than 16777215 falls back to the CLOB default.
		registerColumnType(Types.LONGVARCHAR, 16777215, decodedStrings[4]);
		registerColumnType(Types.LONGVARCHAR, 255, decodedStrings[1]);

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

		// ROWID takes whatever name the superclass registered for INTEGER.
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));

		registerColumnType(Types.NCHAR, decodedStrings[0]);
		registerColumnType(Types.LONGNVARCHAR, CLOB);
		registerColumnType(Types.LONGNVARCHAR, 0, CLOB);
		registerColumnType(Types.LONGNVARCHAR, 16777215, decodedStrings[4]);
		registerColumnType(Types.LONGNVARCHAR, 65535, decodedStrings[2]);
		registerColumnType(Types.LONGNVARCHAR, 255, decodedStrings[5]);
		registerColumnType(Types.NCLOB, CLOB);
		// This copies the JAVA_OBJECT default set to BLOB above, so it must stay after that line.
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));
	}

	/**
	 * Hibernate's MySQL dialect constructor calls this hook, so it runs before this class's
	 * constructor body and may rely only on static fields. VARCHAR keeps the superclass entries
	 * plus a capacity-0 one, while NVARCHAR gets a CLOB default with 65535 and 16777215 tiers.
	 */
	@Override
	protected void registerVarcharTypes()
	{
		super.registerVarcharTypes();

		registerColumnType(Types.VARCHAR, 0, CLOB);

		registerColumnType(Types.NVARCHAR, 0, CLOB);
		registerColumnType(Types.NVARCHAR, CLOB);
		registerColumnType(Types.NVARCHAR, 16777215, decodedStrings[4]);
		registerColumnType(Types.NVARCHAR, 65535, decodedStrings[5]);
	}

	/**
	 * Mutates columnInfo in place. A REAL of length 12 and scale 0 becomes FLOAT, while length 13
	 * or any non-zero scale stays REAL, and other types are left as they are.
	 */
	@Override
	public void convertColumnMetaInfo(ColumnMetaInfo columnInfo)
	{
		if (columnInfo.type == Types.REAL && columnInfo.length <= 12 && columnInfo.scale == 0)
		{
			columnInfo.type = Types.FLOAT;
		}
	}

	@Override
	public String getDropColumnString()
	{
		return decodedStrings[8];
	}

	/**
	 * The result is prefix, index name, separator, then table name; neither name is quoted.
	 */
	@Override
	public String getDropIndexString(String tableName, String indexOrConstraintName)
	{
		return new StringBuilder(decodedStrings[10]).append(indexOrConstraintName).append(decodedStrings[11]).append(tableName).toString();
	}

	@Override
	public boolean supportsAlterSessionSetSchema()
	{
		return true;
	}

	/**
	 * The schema name is wrapped in the dialect's identifier quotes after a fixed prefix, with no
	 * escaping of the name itself.
	 */
	@Override
	public String getSessionSchemaSetterString(String schemaName)
	{
		return new StringBuilder(decodedStrings[14]).append(openQuote()).append(schemaName).append(closeQuote()).toString();
	}

	/**
	 * When the trimmed query ends with the decodedStrings[9] suffix, the suffix is cut off and the
	 * superclass builds the limit for the remainder. The suffix is then re-appended after a space,
	 * so the limit clause lands before it. Otherwise the untrimmed query goes to the superclass as
	 * is.
	 */
	@Override
	public String getLimitString(String query, boolean hasOffset)
	{
		String sqllimitstr = decodedStrings[9];
		String sql = query.trim();
		boolean update = sql.endsWith(sqllimitstr);
		if (update)
		{
			return new StringBuilder().append(super.getLimitString(sql.substring(0, sql.length() - sqllimitstr.length()).trim(), hasOffset)).append(' ').append(
				sqllimitstr).toString();
		}
		return super.getLimitString(query, hasOffset);
	}

	@Override
	public boolean useDerivedTableForUpdate()
	{
		return true;
	}

	/**
	 * Produces alias, separator, table name, separator, alias.
	 */
	@Override
	public String getDeleteTablename(String tableName, String tableAlias)
	{
		return new StringBuilder().append(tableAlias).append(decodedStrings[13]).append(tableName).append(decodedStrings[12]).append(tableAlias).toString();
	}

	/**
	 * Returns null for every table and alias.
	 */
	@Override
	public String getUpdateFromTablename(String tableName, String tableAlias)
	{
		return null;
	}

	/**
	 * Concatenates a fixed prefix, a literal picked by whether escape_char is a single quote or
	 * backslash, the character itself and a closing literal.
	 */
	@Override
	public String getLikeEscapeString(char escape_char)
	{
		return new StringBuilder().append(decodedStrings[7]).append(escape_char == '\'' || escape_char == '\\' ? "" : "").append(escape_char).append(
			"").toString();
	}

	// single-character input gets its character XORed first
	private static char[] toCharBuffer(final String in)
	{
		// toCharArray gives a fresh array, so the in-place XORs never alter the literal. A
		// one-character input is XORed with 21 here and with 38 in fromCharBuffer, 51 overall.
		final char[] result = in.toCharArray();
		if (result.length == 1) result[0] ^= 21;
		return result;
	}

	// XORs each character with a rotating five-value key
	private static String fromCharBuffer(char[] result)
	{
		// The keys for i%5 = 0..4 are 38, 54, 79, 41 and 21, so a seven-character input uses 38,
		// 54, 79, 41, 21, 38, 54. Because XOR with the same key undoes itself, running the loop
		// twice restores the input.
		for (int i = 0; i < result.length; i++)
		{
			switch (i % 5)
			{
				default :
					result[i] = (char)(result[i] ^ 21);
					break;

				case 0 :
					result[i] = (char)(result[i] ^ 38);
					break;

				case 1 :
					result[i] = (char)(result[i] ^ 54);
					break;

				case 2 :
					result[i] = (char)(result[i] ^ 79);
					break;

				case 3 :
					result[i] = (char)(result[i] ^ 41);
					break;
			}
		}
		// intern() returns the pooled canonical instance, so equal results share one object.
		return new String(result).intern();
	}
}
