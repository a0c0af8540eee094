/*
 * Serves resource names from the servlet context as streams or URLs. A leading slash is added
 * because ServletContext paths must start with one, so "a.xml" and "/a.xml" resolve alike.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.main.ResourceLocator;
import com.pritalia.j2db.util.Debug;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

class ServletContextResources implements ResourceLocator
{
	private final ServletContext context;

	ServletContextResources(ServletContext context)
	{
		this.context = context;
	}

	@Override
	public InputStream openStream(String name)
	{
		return context.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
	}

	@Override
	public URL locate(String name)
	{
		try
		{
			return context.getResource(name.startsWith("/") ? name : "/" + name);
		}
		catch (MalformedURLException e)
		{
			// A malformed path is logged and locate returns null.
			Debug.error(e);
		}
		return null;
	}
}
