/*
 * Class loader over the given URLs whose getURLs always reports an empty array.
 */
package com.pritalia.j2db.updater;

import java.net.URL;
import java.net.URLClassLoader;

public class UpdateClassLoader extends URLClassLoader
{
	public UpdateClassLoader(URL[] urls)
	{
		super(urls);
	}

	@Override
	public URL[] getURLs()
	{
		return new URL[0];
	}

}
