package com.pritalia.j2db.util.keyword;

import java.util.Locale;

/**
 * Normalizes names of tables and columns to the form the repository keeps them in.
 */
public class Ident
{
	private static final String[] OS_RESERVED_NAMES = { "con", "prn", "aux", "nul", "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9", "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9" };

	public static boolean checkIfKeyword(String name)
	{
		return SQLKeywords.checkIfKeyword(name);
	}

	/**
	 * Lower case (english locale), every character that is no letter, digit or underscore replaced by an underscore.
	 */
	public static String generateNormalizedName(String name)
	{
		if (name == null) return null;
		char[] chars = name.trim().toLowerCase(Locale.ENGLISH).toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			if (!Character.isLetterOrDigit(chars[i]) && chars[i] != '_') chars[i] = '_';
		}
		return new String(chars);
	}

	/**
	 * Normalized name, with an underscore appended when it is an sql keyword.
	 */
	public static String generateNormalizedNonKeywordName(String name)
	{
		String normalized = generateNormalizedName(name);
		if (normalized != null && checkIfKeyword(normalized)) return normalized + '_';
		return normalized;
	}

	/**
	 * Normalized name, with an underscore appended when it is a device name the operating system reserves (tables are exported as files).
	 */
	public static String generateNormalizedNonReservedOSName(String name)
	{
		String normalized = generateNormalizedName(name);
		if (normalized == null) return null;
		for (String reserved : OS_RESERVED_NAMES)
		{
			if (reserved.equals(normalized)) return normalized + '_';
		}
		return normalized;
	}
}
