/*
 * Resolves resource names as files under a base directory, reading their text or modification
 * time, and retries under a subdirectory named by a STRINGS entry when the direct path does not
 * exist. The static block fills STRINGS before any instance is used.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Utils;

import java.io.File;

final class FileResourceProvider implements ResourceProvider
{
	private static final String[] STRINGS;

	static
	{
		String data = "";
		String[] decoded = new String[2];
		int count = 0;
		int position = 0;
		int length = '\u0013';
		if (data.length() == 0) java.util.Arrays.fill(decoded, ""); // hidden text is gone: empty input decodes to empty strings
		else while (true)
		{
			// Each char of a chunk is xored with 9 ^ mask(index). The first chunk's length comes
			// from the literal, and each later chunk's length is the char just before it.
			char[] chars = data.substring(position, position + length).toCharArray();
			int index = 0;
			do
			{
				chars[index] = (char)(chars[index] ^ (9 ^ mask(index)));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += length;
			if (position >= data.length())
			{
				break;
			}
			length = data.charAt(position);
			position++;
		}
		STRINGS = decoded;
	}

	private final File baseDir;

	private FileResourceProvider(File baseDir)
	{
		this.baseDir = baseDir;
	}

	/**
	 * The second argument is not used, and construction goes through the private constructor.
	 */
	FileResourceProvider(File baseDir, FileResourceProvider ignored)
	{
		this(baseDir);
	}

	private static int mask(int index)
	{
		switch (index % 7)
		{
			case 0 :
				return 18;
			case 1 :
				return 122;
			case 2 :
				return 117;
			case 3 :
				return 22;
			case 4 :
				return 39;
			case 5 :
				return 23;
			default :
				return 86;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.server.servlets.ResourceProvider#readContent(java.lang.String)
	 */
	@Override
	public String readContent(String file)
	{
		File f = new File(baseDir, file);
		if (!f.exists()) f = new File(new File(baseDir, STRINGS[1]), file);
		return Utils.getTXTFileContent(f);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.server.servlets.ResourceProvider#getLastModified(java.lang.String)
	 */
	@Override
	public long getLastModified(String file)
	{
		// Long.MIN_VALUE stays the result when neither path exists, and XmlResourceProcessor
		// checks for this value.
		long lastModified = Long.MIN_VALUE;
		File f = new File(baseDir, file);
		if (f.exists())
		{
			lastModified = f.lastModified();
		}
		else
		{
			File fallback = new File(new File(baseDir, STRINGS[0]), file);
			if (fallback.exists())
			{
				lastModified = fallback.lastModified();
			}
		}
		return lastModified;
	}
}
