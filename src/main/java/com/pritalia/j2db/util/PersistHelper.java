package com.pritalia.j2db.util;

import java.awt.Font;
import java.util.StringTokenizer;

/**
 * Converts values to and from the strings they are stored as in the repository.
 */
public class PersistHelper
{
	private PersistHelper()
	{
	}

	/**
	 * @return the font as "name,style,size", or null for no font
	 */
	public static String createFontString(Font font)
	{
		if (font == null) return null;
		return font.getName() + ',' + font.getStyle() + ',' + font.getSize();
	}

	/**
	 * @return the font of a "name,style,size" string, or null when the string holds none
	 */
	public static Font createFont(String s)
	{
		if (s == null) return null;
		StringTokenizer tk = new StringTokenizer(s, ",");
		if (tk.countTokens() != 3) return null;
		try
		{
			String name = tk.nextToken().trim();
			int style = Integer.parseInt(tk.nextToken().trim());
			int size = Integer.parseInt(tk.nextToken().trim());
			return new Font(name, style, size);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
