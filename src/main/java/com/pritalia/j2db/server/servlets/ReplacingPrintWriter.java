package com.pritalia.j2db.server.servlets;

import java.io.Writer;

/**
 * A PrintWriter that rewrites references in the written text by appending a replacement to them.
 * 
 * 
 */
class ReplacingPrintWriter extends FilteringPrintWriter
{
	final ConfigServlet outerServlet;
	private final String replacement;

	ReplacingPrintWriter(ConfigServlet servlet, ConfigServlet outerServlet, Writer out, String replacement)
	{
		super(servlet, out);
		this.outerServlet = outerServlet;
		this.replacement = replacement;
	}

	@Override
	public void write(String s, int off, int len)
	{
		String output = s;
		if (off != 0 || len != s.length())
		{
			output = s.substring(off, off + len);
		}
		output = output.replace(strings[1], strings[6] + replacement);
		output = output.replace(strings[4], strings[0] + replacement);
		output = output.replace(strings[7], strings[3] + replacement);
		output = output.replace(strings[2], strings[5] + replacement);
		super.write(output, 0, output.length());
	}

	private static final String[] strings;
	static
	{
		String[] decodedStrings = new String[8];
		int stringIndex = 0;
		String encodedString = "";
		int encodedStringLength = encodedString.length();
		char blockLength = 12;
		int position = -1;
		while (true)
		{
			position++;
			decodedStrings[stringIndex++] = (new String(decodeString(encodedString.substring(position, position + blockLength).toCharArray(), 10))).intern();
			if ((position += blockLength) >= encodedStringLength)
			{
				break;
			}
			blockLength = encodedString.charAt(position);
		}
		encodedString = "";
		encodedStringLength = encodedString.length();
		blockLength = 6;
		position = -1;
		while (true)
		{
			position++;
			decodedStrings[stringIndex++] = (new String(decodeString(encodedString.substring(position, position + blockLength).toCharArray(), 48))).intern();
			if ((position += blockLength) >= encodedStringLength)
			{
				break;
			}
			blockLength = encodedString.charAt(position);
		}
		strings = decodedStrings;
	}


	private static char[] decodeString(char[] charArray, int seed)
	{
		for (int i = 0, l = charArray.length; i < l; i++)
		{
			charArray[i] ^= seed ^ (i % 7 == 0 ? '\u0001' : i % 7 == 1 ? 'w' : i % 7 == 2 ? '*' : i % 7 == 3 ? 'z' : i % 7 == 4 ? '?' : i % 7 == 5 ? '/' : '\'');
		}
		return charArray;
	}

}
