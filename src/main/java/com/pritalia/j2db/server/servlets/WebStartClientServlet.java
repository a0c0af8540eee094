/*
 * Supplies the web start client's resources from a file system directory whose path is read from
 * the application settings. The directory path is looked up once and cached. Resource lookup and
 * modification times both resolve names as files under it, and a ServletResourceLoader over that
 * directory does the loading.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Serves the web start client resources from a base directory that is configured in the settings.
 */
public class WebStartClientServlet extends AbstractWebStartClientServlet
{
	private static final long serialVersionUID = 1L;
	private static final String baseDirectoryProperty;
	static
	{
		char[] charArray = "".toCharArray();
		for (int i = 0, l = charArray.length; i < l; i++)
		{
			charArray[i] ^= (' ') ^ (i % 7 == 0 ? 'N' : i % 7 == 1 ? ':' : i % 7 == 2 ? '\u0016' : i % 7 == 3 ? '~' : i % 7 == 4 ? 'N' : i % 7 == 5 ? 'f' : 'E');
		}
		baseDirectoryProperty = (new String(charArray)).intern();
	}

	/**
	 * Cached after the first lookup. Because the cache test is for null, a setting that is absent
	 * is looked up again on each call.
	 */
	private String baseDirectory;

	public WebStartClientServlet()
	{
		super();
	}

	@Override
	protected String getPathPrefix()
	{
		return "";
	}

	@Override
	protected ServletResourceLoader createResourceLoader()
	{
		return new ServletResourceLoader(new File(getBaseDirectory()));
	}

	private String getBaseDirectory()
	{
		if (baseDirectory == null)
		{
			baseDirectory = Settings.getInstance().getProperty(baseDirectoryProperty);
		}
		return baseDirectory;
	}

	/**
	 * Returns the file's time only when the file exists and is newer. For example, lastMod 1000
	 * with a file time of 1500 gives 1500, and a missing file gives 1000.
	 */
	@Override
	protected long getLastModified(String name, long lastMod)
	{
		File f = new File(getBaseDirectory(), name);
		if (f.exists())
		{
			if (f.lastModified() > lastMod)
				return f.lastModified();
		}
		return lastMod;
	}

	@Override
	protected URL getResource(String name)
	{
		// Returns null for a missing file or for a path that cannot be turned into a URL, which is
		// logged.
		File f = new File(getBaseDirectory(), name);
		if (f.exists())
		{
			try
			{
				return f.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				Debug.error(e);
			}
		}
		return null;
	}
}
