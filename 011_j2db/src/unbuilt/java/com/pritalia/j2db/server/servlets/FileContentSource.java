/*
 * Reads text files and their modification times from a root directory, and looks in a fallback
 * subdirectory under that root when a file is missing from the root itself. readContent and
 * getLastModified check the root first and then the fallback, so when a copy exists both methods
 * report on the same one.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Utils;

import java.io.File;

final class FileContentSource implements ContentSource
{

	private final File root;

	FileContentSource(File root)
	{
		this.root = root;
	}


	@Override
	public String readContent(String name)
	{
		// try to open normal, when that fails get the fallback copy
		File src = new File(root, name);
		if (!src.exists())
		{
			File fallbackRoot = new File(root, fallbackDir);
			src = new File(fallbackRoot, name);
		}
		return Utils.getTXTFileContent(src);
	}

	@Override
	public long getLastModified(String name)
	{
		File file = new File(root, name);
		if (file.exists())
			return file.lastModified();

		// check fallback copy
		file = new File(new File(root, fallbackDir), name);
		if (file.exists())
			return file.lastModified();

		// Long.MIN_VALUE means that neither copy exists; TemplateVersioner compares against this
		// value, not against zero.
		return Long.MIN_VALUE;
	}

	private static final String fallbackDir;

	static
	{
		// the directory name is stored xor-encoded
		char[] chars = "".toCharArray();
		for (int j = 0; j < chars.length; j++)
		{
			int key;
			switch (j % 5)
			{
				case 0 :
					key = 104;
					break;
				case 1 :
					key = 30;
					break;
				case 2 :
					key = 97;
					break;
				case 3 :
					key = 45;
					break;
				default :
					key = 15;
					break;
			}
			chars[j] = (char)(chars[j] ^ key);
		}
		fallbackDir = new String(chars).intern();
	}
}
