/*
 * Opens URLClassLoader's protected addURL so that jars can join the search path after the loader
 * is built. Its toString shows the optional name, which prints as null when none was given.
 */
package com.pritalia.j2db.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URLClassLoader to which urls can be added after creation (extension jars, jdbc drivers).
 */
public class ExtendableURLClassLoader extends URLClassLoader
{
	private final String loaderName;

	public ExtendableURLClassLoader(URL[] urls, ClassLoader parent)
	{
		this(urls, parent, null);
	}

	public ExtendableURLClassLoader(URL[] urls, ClassLoader parent, String loaderName)
	{
		super(urls, parent);
		this.loaderName = loaderName;
	}

	public static ExtendableURLClassLoader create(URL[] urls, ClassLoader parent)
	{
		return new ExtendableURLClassLoader(urls, parent);
	}

	@Override
	public void addURL(URL url)
	{
		// Added urls are searched after those given at creation.
		super.addURL(url);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + '[' + loaderName + ']';
	}
}
