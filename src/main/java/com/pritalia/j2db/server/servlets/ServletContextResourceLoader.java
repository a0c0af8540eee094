/*
 * Looks up resources through the servlet context of a WarWebStartClientServlet, as a
 * ResourceLoader alternative to the file-based one. getLastModified asks the resource URL's
 * connection for its modification time. For names with a given prefix that are not found, it
 * retries with another prefix added in front. readContent reads the resource's text. Failures are
 * logged, and lookups that find nothing return Long.MIN_VALUE or an empty string.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.io.InputStream;
import java.net.URL;

final class ServletContextResourceLoader implements ResourceLoader
{
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

	final WarWebStartClientServlet servlet;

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
					key = 58;
					break;
				case 1 :
					key = 70;
					break;
				case 2 :
					key = 3;
					break;
				case 3 :
					key = 40;
					break;
				default :
					key = 96;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	private ServletContextResourceLoader(WarWebStartClientServlet servlet)
	{
		this.servlet = servlet;
	}

	@Override
	public long getLastModified(String resourceName)
	{
		try
		{
			String name = resourceName.startsWith("") ? resourceName : "" + resourceName;
			URL url = servlet.getServletContext().getResource(name);
			if (url != null)
			{
				// URLConnection reports 0 when the time is unknown, and callers count that as a
				// found resource.
				return url.openConnection().getLastModified();
			}
			else if (name.startsWith(STRINGS[2]))
			{
				return getLastModified(STRINGS[1] + name);
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[3] + resourceName, e);
		}
		return Long.MIN_VALUE;
	}

	@Override
	public String readContent(String resourceName)
	{
		// Stays empty when the resource is not found or reading fails.
		String ret = ""; //$NON-NLS-1$
		try
		{
			URL url = servlet.getServletContext().getResource(resourceName.startsWith("") ? resourceName : "" + resourceName);
			if (url != null)
			{
				InputStream is = url.openStream();
				ret = Utils.getTXTFileContent(is, null);
				is.close();
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[0] + resourceName, e);
		}
		return ret;
	}

	ServletContextResourceLoader(WarWebStartClientServlet servlet, ServletContextResourceLoader loader)
	{
		this(servlet);
	}
}
