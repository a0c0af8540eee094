/*
 * Adjusts Hibernate's Mimer SQL dialect only through its constructor, which remaps JDBC type codes
 * to column type names. The names come from a static table that decode fills once at class
 * initialization by XORing each literal's characters with keyFor's five-position key.
 * Registrations that call getTypeName copy a name already stored, so they must run after the codes
 * they copy.
 */
package com.pritalia.j2db.dialect;

import java.sql.Types;

public class MimerSQLDialect extends org.hibernate.dialect.MimerSQLDialect
{
	private static final String[] strings = { //
		decode(""), // 0
		decode(""), // 1
		decode(""), // 2
		decode(""), // 3
		decode(""), // 4
		decode("") // 5
	};

	public MimerSQLDialect()
	{
		super();
		// Two-argument calls set a code's default name. Calls with a capacity add a name for
		// lengths up to that capacity.
		registerColumnType(Types.CHAR, strings[0]);
		registerColumnType(Types.VARCHAR, 0, strings[4]);

		registerColumnType(Types.VARBINARY, 0, strings[2]);
		// BINARY gets strings[2] both for length 0 and, a few lines below, as its default.
		registerColumnType(Types.BINARY, 0, strings[2]);
		registerColumnType(Types.BOOLEAN, strings[3]);
		registerColumnType(Types.REAL, strings[1]);
		registerColumnType(Types.DECIMAL, strings[1]);
		registerColumnType(Types.LONGVARCHAR, strings[4]);
		registerColumnType(Types.BINARY, strings[2]);
		registerColumnType(Types.LONGVARBINARY, strings[2]);

		// Each of these eight codes defaults to strings[2].
		registerColumnType(Types.NULL, strings[2]);
		registerColumnType(Types.OTHER, strings[2]);
		registerColumnType(Types.JAVA_OBJECT, strings[2]);
		registerColumnType(Types.DISTINCT, strings[2]);
		registerColumnType(Types.STRUCT, strings[2]);
		registerColumnType(Types.ARRAY, strings[2]);
		registerColumnType(Types.REF, strings[2]);
		registerColumnType(Types.DATALINK, strings[2]);

		// NCHAR copies strings[0] from CHAR, LONGNVARCHAR copies strings[4] from LONGVARCHAR, and
		// SQLXML copies strings[2] from JAVA_OBJECT. ROWID and NCLOB take the names super()
		// registered for INTEGER and CLOB.
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));
		registerColumnType(Types.NCHAR, getTypeName(Types.CHAR));
		registerColumnType(Types.NVARCHAR, strings[4]);
		registerColumnType(Types.NVARCHAR, 0, strings[4]);
		// An NVARCHAR length of 2000 resolves to strings[5]. Length 0 and the default use
		// strings[4].
		registerColumnType(Types.NVARCHAR, 2000, strings[5]);

		registerColumnType(Types.LONGNVARCHAR, getTypeName(Types.LONGVARCHAR));
		registerColumnType(Types.NCLOB, getTypeName(Types.CLOB));
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));
	}

	// Reverses the XOR scrambling of the string constants.
	private static String decode(String scrambled)
	{
		char[] chars = scrambled.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ keyFor(i));
		}
		return new String(chars).intern();
	}

	private static int keyFor(int index)
	{
		// Keys repeat every five positions: index 5 uses 5 % 5 = 0 and key 43, like index 0.
		switch (index % 5)
		{
			case 0 :
				return 43;
			case 1 :
				return 120;
			case 2 :
				return 30;
			case 3 :
				return 34;
			default :
				return 101;
		}
	}

}
