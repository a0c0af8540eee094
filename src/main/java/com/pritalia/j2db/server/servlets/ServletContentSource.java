/*
 * Resolves resource names through the servlet context of a WarWebStartClientServlet, returning
 * either a resource's text or its last-modified time. Each name is normalized with a prefix and
 * then looked up as a context resource. The time lookup retries once for names starting with
 * STRINGS[1]. Both methods log failures and return a neutral value instead of throwing.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class ServletContentSource implements ResourceProvider
{
	final WarWebStartClientServlet servlet;

	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

	// reverses the character-wise XOR encoding of the string table
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 94;
					break;
				case 1 :
					key = 53;
					break;
				case 2 :
					key = 1;
					break;
				case 3 :
					key = 32;
					break;
				default :
					key = 49;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	ServletContentSource(WarWebStartClientServlet servlet)
	{
		this.servlet = servlet;
	}

	@Override
	public long getLastModified(String fileName)
	{
		try
		{
			if (!fileName.startsWith("")) fileName = "" + fileName;
			URL url = servlet.getServletContext().getResource(fileName);
			if (url != null)
			{
				URLConnection uc = url.openConnection();
				return uc.getLastModified();
			}
			else if (fileName.startsWith(STRINGS[1]))
			{
				// Recurses with STRINGS[2] prepended, so the retried name passes through the same
				// normalization and lookup.
				return getLastModified(STRINGS[2] + fileName);
			}
			else
			{
				return Long.MIN_VALUE;
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[3] + fileName, e);
			// Any exception, including the NullPointerException from a null name, yields
			// Long.MIN_VALUE, the same marker returned for a missing resource.
			return Long.MIN_VALUE;
		}
	}

	@Override
	public String readContent(String name)
	{
		// Starts empty so a missing resource or a failed read returns an empty string rather than
		// null.
		String text = "";
		try
		{
			if (!name.startsWith("")) name = "" + name;
			URL url = servlet.getServletContext().getResource(name);
			if (url != null)
			{
				InputStream is = url.openStream();
				text = Utils.getTXTFileContent(is, null);
				is.close();
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[0] + name, e);
		}
		return text;
	}
}
