package com.pritalia.j2db.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URL classloader that can be configured to enable or disable exposing its urls. This is by default disabled.
 */
@SuppressWarnings("nls")
public class UrlFilteringClassLoader extends URLClassLoader
{
	private boolean urlsEnabled = false;
	private static final String[] messages = { 
		"".intern(),
		"".intern(), 
	};
	
	public UrlFilteringClassLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
	}

	@Override
	public void addURL(URL url)
	{
		super.addURL(url);
	}

	public void setUrlsEnabled(boolean urlsEnabled)
	{
		this.urlsEnabled = urlsEnabled;
	}
	
	@Override
	public URL[] getURLs()
	{
		Debug.trace(messages[1]);
		if (urlsEnabled) return super.getURLs();
		return new URL[0];
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(messages[0]).append(getURLs());
		return b.toString();
	}
}
