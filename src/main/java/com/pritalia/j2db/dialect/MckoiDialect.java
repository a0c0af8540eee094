/*
 * Adjusts Hibernate's Mckoi dialect. The constructor remaps JDBC type codes to column type names,
 * and getDropColumnString supplies the text for dropping a column. The names come from a static
 * table that decode builds once at class initialization by XORing each literal's characters with
 * keyFor's five-position key, so the table is complete before any constructor runs. Some
 * registrations copy names already stored, via getTypeName, so their order matters.
 */
package com.pritalia.j2db.dialect;

import java.sql.Types;

import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;

public class MckoiDialect extends org.hibernate.dialect.MckoiDialect implements DialectExtensionDropColumn
{
	/**
	 * The constructor and getDropColumnString select entries by the index in each trailing
	 * comment.
	 */
	private static final String[] strings = { //
		decode(""), // 0
		decode(""), // 1
		decode(""), // 2
		decode(""), // 3
		decode(""), // 4
		decode(""), // 5
		decode("") // 6
	};

	public MckoiDialect()
	{
		super();

		registerColumnType(Types.CHAR, strings[2]);
		registerColumnType(Types.VARCHAR, strings[4]);
		// VARCHAR uses strings[4] as the default and for length 0. A length of Integer.MAX_VALUE
		// resolves to strings[5], and since no int is larger, any length above the other
		// registered capacities also reaches it.
		registerColumnType(Types.VARCHAR, 0, strings[4]);
		registerColumnType(Types.VARCHAR, Integer.MAX_VALUE, strings[5]);
		registerColumnType(Types.LONGVARBINARY, strings[3]);
		registerColumnType(Types.BOOLEAN, strings[0]);
		registerColumnType(Types.REAL, strings[1]);
		registerColumnType(Types.DECIMAL, strings[1]);
		registerColumnType(Types.LONGVARCHAR, strings[4]);
		registerColumnType(Types.BINARY, strings[3]);

		// Each of these eight codes defaults to strings[3].
		registerColumnType(Types.NULL, strings[3]);
		registerColumnType(Types.OTHER, strings[3]);
		registerColumnType(Types.JAVA_OBJECT, strings[3]);
		registerColumnType(Types.DISTINCT, strings[3]);
		registerColumnType(Types.STRUCT, strings[3]);
		registerColumnType(Types.ARRAY, strings[3]);
		registerColumnType(Types.REF, strings[3]);
		registerColumnType(Types.DATALINK, strings[3]);

		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));
		// NCHAR copies the CHAR name set above (strings[2]) and LONGNVARCHAR copies the
		// LONGVARCHAR name (strings[4]), so these lines must follow those registrations. NCLOB
		// copies the CLOB name that super() registered.
		registerColumnType(Types.NCHAR, getTypeName(Types.CHAR));
		registerColumnType(Types.NVARCHAR, strings[4]);
		registerColumnType(Types.NVARCHAR, 0, strings[4]);
		registerColumnType(Types.NVARCHAR, Integer.MAX_VALUE, strings[5]);
		registerColumnType(Types.LONGNVARCHAR, getTypeName(Types.LONGVARCHAR));
		registerColumnType(Types.NCLOB, getTypeName(Types.CLOB));
		// SQLXML copies JAVA_OBJECT, which is strings[3] by this point.
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));
	}

	@Override
	public String getDropColumnString()
	{
		return strings[6];
	}

	// Reverses the XOR scrambling of the string constants.
	private static String decode(String scrambled)
	{
		// The array from toCharArray is a copy, so it is changed in place. The interned result
		// lets equal values share one instance.
		char[] chars = scrambled.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ keyFor(i));
		}
		return new String(chars).intern();
	}

	private static int keyFor(int index)
	{
		// Index 6 uses 6 % 5 = 1, so its key is 123.
		switch (index % 5)
		{
			case 0 :
				return 118;
			case 1 :
				return 123;
			case 2 :
				return 97;
			case 3 :
				return 70;
			default :
				return 6;
		}
	}
}
