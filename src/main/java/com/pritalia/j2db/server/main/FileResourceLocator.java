/*
 * Resolves resource names against a directory named in the application settings, returning a file
 * URL only when that file exists and can be read. The settings key is decoded once when the class
 * loads. openStream builds on locate, and both log failures and return null instead of throwing.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks in files for resources
 */
public class FileResourceLocator implements ResourceLocator
{
	private final static String DIRECTORY_PROPERTY = decode("", 75);

	private static String decode(String encoded, int key)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			// Each character is XORed with the key combined with a mask that repeats every seven
			// positions.
			chars[i] = (char)(chars[i] ^ (key ^ mask(i)));
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	private static int mask(int index)
	{
		switch (index % 7)
		{
			case 0 :
				return 20;
			case 1 :
				return 42;
			case 2 :
				return 54;
			case 3 :
				return 102;
			case 4 :
				return 106;
			case 5 :
				return 127;
			default :
				return 97;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.server.main.ResourceLocator#locate(java.lang.String)
	 */
	@Override
	public URL locate(String resource)
	{
		// The directory is read from settings on every call, so a changed setting applies to the
		// next lookup.
		String directory = Settings.getInstance().getProperty(DIRECTORY_PROPERTY);
		File check = new File(directory, resource);
		if (check.exists() && check.canRead())
		{
			try
			{
				return check.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				Debug.error(e);
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.server.main.ResourceLocator#openStream(java.lang.String)
	 */
	@Override
	public InputStream openStream(String resource)
	{
		URL url = locate(resource);
		if (url != null)
		{
			try
			{
				return url.openStream();
			}
			catch (IOException e)
			{
				Debug.error(e);
			}
		}
		return null;
	}

}
