/*
 * Supplies the web start client's resources from inside the deployed web application. Resources
 * are looked up through the servlet context, and their modification times come from opening a
 * connection to the resource URL. A ServletResourceLoader wrapping an XmlResourceProcessor does
 * the loading. The path prefix and a log message come from a string table built once in a static
 * initializer.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Serves the web start client resources from the servlet context.
 */
public class WarWebStartClientServlet extends AbstractWebStartClientServlet
{
	private static final long serialVersionUID = 1L;

	public WarWebStartClientServlet()
	{
		super();
	}

	@Override
	protected String getPathPrefix()
	{
		return strings[1];
	}

	@Override
	protected ServletResourceLoader createResourceLoader()
	{
		return new ServletResourceLoader(new XmlResourceProcessor(this));
	}

	/**
	 * Returns the later of the given time and the resource's own modification time. A missing
	 * resource, a malformed path or a failed connection leaves the given time unchanged, and the
	 * failures are logged.
	 */
	@Override
	protected long getLastModified(String path, long last)
	{
		try
		{
			String resourcePath = path;
			if (!path.startsWith(""))
			{
				resourcePath = "" + path;
			}
			URL url = getServletContext().getResource(resourcePath);
			if (url == null)
			{
				return last;
			}

			try
			{
				long time = url.openConnection().getLastModified();
				// For example, with last 1000 a resource time of 500 returns 1000, and a resource
				// time of 2000 returns 2000.
				if (time > last)
				{
					return time;
				}
			}
			catch (IOException e)
			{
				Debug.error(strings[0], e);
			}
		}
		catch (MalformedURLException e)
		{
			Debug.error(e);
		}
		return last;
	}

	@Override
	protected URL getResource(String name)
	{
		try
		{
			String resourcePath = name;
			if (!name.startsWith(""))
			{
				resourcePath = "" + name;
			}
			// Returns null when the context has no resource at that path, and also after a
			// malformed path is logged.
			return getServletContext().getResource(resourcePath);
		}
		catch (MalformedURLException e)
		{
			Debug.error(e);
		}
		return null;
	}

	private static final String[] strings;
	static
	{
		// Two slots, read by getPathPrefix and by the error log in getLastModified.
		String[] decodedStrings = new String[2];
		int stringIndex = 0;
		String encodedString = "";
		int encodedStringLength = encodedString.length();
		char blockLength = 29;
		int position = -1;
		if (encodedStringLength == 0) // hidden text is gone: empty input decodes to empty strings
		{
			java.util.Arrays.fill(decodedStrings, "");
			strings = decodedStrings;
		}
		else while (true)
		{
			decodedStrings[stringIndex++] = (new String(decodeString(encodedString.substring(++position, position + blockLength).toCharArray()))).intern();
			if ((position += blockLength) >= encodedStringLength)
			{
				strings = decodedStrings;
				break;
			}
			blockLength = encodedString.charAt(position);
		}
	}


	/**
	 * Changes the chars in place by XOR with a key that repeats every seven positions, and returns
	 * the same array.
	 */
	private static char[] decodeString(char[] charArray)
	{
		for (int i = 0, l = charArray.length; i < l; i++)
		{
			charArray[i] ^= 99 ^ (i % 7 == 0 ? 18 : i % 7 == 1 ? 102 : i % 7 == 2 ? 52 : i % 7 == 3 ? 112 : i % 7 == 4 ? 5 : i % 7 == 5 ? 15 : 71);
		}
		return charArray;
	}

}
