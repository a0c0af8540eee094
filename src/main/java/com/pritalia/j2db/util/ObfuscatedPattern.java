package com.pritalia.j2db.util;

/**
 *  Parses an obfuscation pattern into a prefix and an optional suffix part.<br>
 *  A pattern with an empty prefix and a single suffix character marks the text as: <br>
 *  <li> "U" all upper</li>
 *  <li> "L" all lower</li>
 *  <li> "#" hashed</li>
 *  <br>
 */
public class ObfuscatedPattern
{

	private boolean upper;
	private boolean lower;
	private boolean hashed;
	private boolean secondSuffixFlag;
	private boolean firstSuffixFlag;
	private String suffix;
	private String prefix;
	private String source;

	public ObfuscatedPattern()
	{
	}

	public ObfuscatedPattern(String s)
	{
		parse(s);
	}

	/**
	 * Parses the format specification of the obfuscated text.
	 */
	public void parse(String s)
	{
		source = s;

		int i = s.indexOf(PATTERN_SEPARATOR);
		String beforeSuffix = s;
		String suffixPart = null;
		if (i != -1)
		{
			beforeSuffix = s.substring(0, i);
			suffixPart = s.substring(i + 1);
			if (beforeSuffix.length() == 0 && suffixPart.length() == 1)
			{
				if (suffixPart.charAt(0) == UPPER_PATTERN_CHAR) upper = true;
				if (suffixPart.charAt(0) == LOWER_PATTERN_CHAR) lower = true;
				if (suffixPart.charAt(0) == HASHED_PATTERN_CHAR) hashed = true;
				beforeSuffix = null;
				suffixPart = null;
			}
			else
			{
				if (suffixPart.endsWith(suffixes[1]))
				{
					secondSuffixFlag = true;
					suffixPart = stripMarkers(suffixPart.substring(0, suffixPart.length() - suffixes[1].length()));
				}
				if (suffixPart.endsWith(suffixes[0]))
				{
					firstSuffixFlag = true;
					suffixPart = stripMarkers(suffixPart.substring(0, suffixPart.length() - suffixes[0].length()));
					if (suffixPart.endsWith(suffixes[1]))
					{
						secondSuffixFlag = true;
						suffixPart = stripMarkers(suffixPart.substring(0, suffixPart.length() - suffixes[1].length()));
					}
				}
				else
				{
					suffixPart = stripMarkers(suffixPart);
				}
				if (suffixPart.equals("")) suffixPart = null;
			}
		}
		prefix = beforeSuffix;
		suffix = suffixPart;
	}

	private String stripMarkers(String suffixPart)
	{
		// Strip begin and end markers if any
		suffixPart = suffixPart.trim();
		if (suffixPart.startsWith(BEGIN_MARK))
		{
			suffixPart = suffixPart.substring(1);
		}

		if (suffixPart.endsWith(END_MARK))
		{
			suffixPart = suffixPart.substring(0, suffixPart.length() - 1);
		}
		return suffixPart;
	}

	public String toPattern()
	{
		if (prefix == null) return "";
		final StringBuilder sb = new StringBuilder(prefix.length());

		int idx = 0;
		while (idx < prefix.length())
		{
			char c = prefix.charAt(idx++);

			switch (c)
			{
				case 'a' :
					sb.append(GENERIC_OBFUSCATED_CHAR);
					break;
				case 'k' :
				case 'K' :
				case 'h' :
				case 'H' :
				case 'm' :
				case 'M' :
				case 's' :
				case 'S' :
				case 'y' :
				case 'd' :
				case 'D' :
				case 'W' :
				case 'w' :
				case 'F' :
					sb.append(NUMERIC_OBFUSCATED_CHAR);
					break;
				default :
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return true when there is a suffix that differs from the prefix and no first suffix marker was found
	 */
	public boolean hasSeparateSuffix()
	{
		return (!firstSuffixFlag && suffix != null && !suffix.equals(prefix));
	}

	public String getSource()
	{
		return source;
	}

	public char getSuffixChar()
	{
		if (suffix != null && suffix.length() > 0)
		{
			return suffix.charAt(0);
		}
		return '\u0000';
	}

	public String getLongSuffix()
	{
		if (suffix != null && suffix.length() > 1)
		{
			return suffix;
		}
		return null;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public boolean isLower()
	{
		return lower;
	}

	public boolean isUpper()
	{
		return upper;
	}

	public boolean isFirstSuffix()
	{
		return firstSuffixFlag;
	}

	public boolean isHashed()
	{
		return hashed;
	}

	public boolean isSecondSuffix()
	{
		return secondSuffixFlag;
	}

	// XOR with a repeating five value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 43;
					break;
				case 1 :
					key = 7;
					break;
				case 2 :
					key = 70;
					break;
				case 3 :
					key = 93;
					break;
				default :
					key = 77;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String PATTERN_SEPARATOR = "";
	private static final char NUMERIC_OBFUSCATED_CHAR = '#';
	private static final char GENERIC_OBFUSCATED_CHAR = '?';
	private static final char UPPER_PATTERN_CHAR = 'U';
	private static final char LOWER_PATTERN_CHAR = 'L';
	private static final char HASHED_PATTERN_CHAR ='#';
	private static final String BEGIN_MARK = "";
	private static final String END_MARK = "";
	private final static String[] suffixes=new String[]{
		decode(""),
			decode("")
	};

}
