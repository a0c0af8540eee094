/*
 * Resolves resource names as files under a content directory, and tries a fixed subdirectory of it
 * when the direct file does not exist. readContent returns the file's text, and getLastModified
 * returns its modification time, or Long.MIN_VALUE when neither location has the file.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Utils;

import java.io.File;

final class FileResourceLoader implements ResourceLoader
{
	private final File contentDir;
	private static final String FALLBACK_DIR = decode("");

	/**
	 * Decodes a string constant; each character is xor-ed with a key that repeats every five characters.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 31;
					break;
				case 1 :
					key = 112;
					break;
				case 2 :
					key = 99;
					break;
				case 3 :
					key = 24;
					break;
				default :
					key = 17;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	FileResourceLoader(File contentDir)
	{
		this.contentDir = contentDir;
	}

	@Override
	public String readContent(String resourceName)
	{
		File resourceFile = new File(contentDir, resourceName);
		if (!resourceFile.exists())
		{
			// The fallback path is used without checking that it exists, so reading a resource
			// found in neither place is left to Utils.getTXTFileContent.
			resourceFile = new File(new File(contentDir, FALLBACK_DIR), resourceName);
		}
		return Utils.getTXTFileContent(resourceFile);
	}

	@Override
	public long getLastModified(String resourceName)
	{
		File f = new File(contentDir, resourceName);
		if (f.exists())
		{
			return f.lastModified();
		}
		f = new File(new File(contentDir, FALLBACK_DIR), resourceName);
		if (f.exists())
		{
			return f.lastModified();
		}
		return Long.MIN_VALUE;
	}
}
