/*
 * Extends Hibernate's Cache71Dialect and replaces the column type names registered for a set of
 * JDBC type codes with names decoded once in a static initializer. The constructor runs after the
 * parent's, so each registerColumnType call here overrides the parent's default for that code.
 */
package com.pritalia.j2db.dialect;

public class Cache71Dialect extends org.hibernate.dialect.Cache71Dialect
{
	private static final String[] columnTypeNames;
	static
	{
		// the type names are stored encoded and decoded when the class is loaded
		columnTypeNames = new String[] {
			decode(""), decode(""), decode(""), decode(""), decode("")
		};
	}

	/**
	 * XORs each character with one of five fixed keys chosen by its index modulo 5, so index 0
	 * uses the first key and index 5 uses it again, then interns the result; an input of length n
	 * yields a result of length n.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 95;
					break;
				case 1 :
					key = 20;
					break;
				case 2 :
					key = 62;
					break;
				case 3 :
					key = 4;
					break;
				default :
					key = 124;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public Cache71Dialect()
	{
		registerColumnType(1, columnTypeNames[3]);
		registerColumnType(16, columnTypeNames[1]);
		registerColumnType(7, columnTypeNames[0]);
		registerColumnType(3, columnTypeNames[0]);
		registerColumnType(-1, columnTypeNames[4]);
		registerColumnType(-2, columnTypeNames[2]);
		registerColumnType(-4, columnTypeNames[2]);
		registerColumnType(0, columnTypeNames[2]);
		registerColumnType(1111, columnTypeNames[2]);
		registerColumnType(2000, columnTypeNames[2]);
		registerColumnType(2001, columnTypeNames[2]);
		registerColumnType(2002, columnTypeNames[2]);
		registerColumnType(2003, columnTypeNames[2]);
		registerColumnType(2006, columnTypeNames[2]);
		registerColumnType(70, columnTypeNames[2]);
		// getTypeName reads the name registered so far, so these lines must stay after the
		// registrations they copy; for example -9 takes whatever name code 12 holds at this point.
		registerColumnType(-8, getTypeName(4));
		registerColumnType(-15, getTypeName(1));
		registerColumnType(-9, getTypeName(12));
		registerColumnType(-16, getTypeName(-1));
		registerColumnType(2011, getTypeName(2005));
		registerColumnType(2009, getTypeName(2000));
	}
}
