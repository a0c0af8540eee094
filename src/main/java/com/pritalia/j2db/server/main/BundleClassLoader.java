/*
 * URL class loader that reports its parent's OSGi bundle, so code that asks the class loader for
 * its bundle finds one; getBundle returns null when the parent is not a BundleReference.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.util.ExtendableURLClassLoader;

import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;

public class BundleClassLoader extends ExtendableURLClassLoader implements BundleReference
{

	public BundleClassLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
	}

	@Override
	public Bundle getBundle()
	{
		if (getParent() instanceof BundleReference)
			return ((BundleReference)getParent()).getBundle();
		return null;
	}

}
