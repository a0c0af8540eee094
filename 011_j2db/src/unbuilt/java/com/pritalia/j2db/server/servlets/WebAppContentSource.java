/*
 * Reads resources and their modification times through the servlet context of a
 * WarWebStartClientServlet. Both methods build the same resource path from the name before asking
 * the context for a URL. When no resource is found and the path starts with a given prefix,
 * getLastModified tries again with a prefixed path.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class WebAppContentSource implements ContentSource
{
	final WarWebStartClientServlet servlet;

	WebAppContentSource(WarWebStartClientServlet servlet)
	{
		this.servlet = servlet;
	}

	@Override
	public long getLastModified(String name)
	{
		try
		{
			String realName = "";
			if (name.startsWith(realName))
			{
				realName = name;
			}
			else
			{
				realName += name;
			}
			URL url = servlet.getServletContext().getResource(realName);
			if (url != null)
			{
				URLConnection conn = url.openConnection();
				// URLConnection gives 0 when the time is unknown, and TemplateVersioner accepts
				// that as a real timestamp because it only rejects Long.MIN_VALUE.
				return conn.getLastModified();
			}
			if (realName.startsWith(strings[3]))
			{
				return getLastModified(strings[1] + realName);
			}

		}
		catch (Exception ex)
		{
			Debug.error(strings[2] + name, ex);
		}
		return Long.MIN_VALUE;
	}

	@Override
	public String readContent(String name)
	{
		// A missing resource or a failed read leaves this initial value in place instead of null,
		// so callers still go on to parse it.
		String contents = "";
		try
		{
			String realName = "";
			if (name.startsWith(realName))
			{
				realName = name;
			}
			else
			{
				realName += name;
			}
			URL url = servlet.getServletContext().getResource(realName);
			if (url != null)
			{
				InputStream is = url.openStream();
				contents = Utils.getTXTFileContent(is, null);
				is.close();
			}
		}
		catch (Exception ex)
		{
			Debug.error(strings[0] + name, ex);
		}

		return contents;
	}

	private static final String[] strings;

	static
	{
		// the string constants are stored xor-encoded
		String[] encoded = new String[]{ "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int key;
				switch (j % 5)
				{
					case 0 :
						key = 6;
						break;
					case 1 :
						key = 115;
						break;
					case 2 :
						key = 57;
						break;
					case 3 :
						key = 1;
						break;
					default :
						key = 51;
						break;
				}
				chars[j] = (char)(chars[j] ^ key);
			}
			strings[i] = new String(chars).intern();
		}
	}
}
