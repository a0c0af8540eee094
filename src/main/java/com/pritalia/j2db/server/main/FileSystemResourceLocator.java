package com.pritalia.j2db.server.main;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class will allow to find a resource that is contained in a directory that its property
 * is saved in the pritalia property settings.
 */
public class FileSystemResourceLocator implements ResourceLocator
{
	private final static String directoryProperty = decode("");

	// strings are stored XOR-encoded and decoded once at class load
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 49;
					break;
				case 1 :
					key = 61;
					break;
				case 2 :
					key = 23;
					break;
				case 3 :
					key = 80;
					break;
				default :
					key = 24;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * @see com.pritalia.j2db.server.main.ResourceLocator#locate(java.lang.String)
	 */
	@Override
	public URL locate(String path)
	{
		File dir = new File(Settings.getInstance().getProperty(directoryProperty), path);
		if (dir.exists() && dir.canRead())
		{
			try
			{
				return dir.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				Debug.error(e);
			}
		}

		return null;
	}

	/**
	 * @see com.pritalia.j2db.server.main.ResourceLocator#openStream(java.lang.String)
	 */
	@Override
	public InputStream openStream(String file)
	{
		URL urlToFile = locate(file);
		if (urlToFile != null)
		{
			try
			{
				return urlToFile.openStream();
			}
			catch (IOException e)
			{
				Debug.error(e);
			}
		}
		return null;
	}

}
