/*
 * Serves text content and modification times for named files under a root directory. Both methods
 * look first directly under the root and then under a fixed subdirectory of it, using the same
 * two-step lookup.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Utils;

import java.io.File;

final class FileContentSource implements ResourceProvider
{
	private final File root;

	private static final String fallbackDirName = decode("");

	// reverses the character-wise XOR encoding of the directory name
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 36;
					break;
				case 1 :
					key = 71;
					break;
				case 2 :
					key = 8;
					break;
				case 3 :
					key = 32;
					break;
				default :
					key = 1;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	FileContentSource(File root)
	{
		this.root = root;
	}

	@Override
	public String readContent(String name)
	{
		File f = new File(root, name);
		if (!f.exists())
		{
			// When the name is missing under the root, the fallback path is handed to
			// Utils.getTXTFileContent without an existence check.
			f = new File(new File(root, fallbackDirName), name);
		}

		return Utils.getTXTFileContent(f);
	}

	@Override
	public long getLastModified(String jarName)
	{
		File ff = new File(root, jarName);
		if (ff.exists())
		{
			return ff.lastModified();
		}
		else
		{
			ff = new File(new File(root, fallbackDirName), jarName);
			if (ff.exists())
			{
				return ff.lastModified();
			}
		}
		// Long.MIN_VALUE means neither location holds the file, and callers test for this exact
		// value.
		return Long.MIN_VALUE;
	}
}
