package com.pritalia.j2db.updater;

import java.net.URL;
import java.net.URLClassLoader;

class UpdateClassLoader extends URLClassLoader
{
	UpdateClassLoader(URL[] urls)
	{
		super(urls);
	}

	@Override
	public URL[] getURLs()
	{
		return new URL[0];
	}

}
