/*
 * Manages bean extensions for the server: it gathers jar resources from a bean directory (taken
 * from settings or from a given path) or from a supplied list, builds a class loader over them,
 * finds Applet subclasses and scanned class names, and serves class loading and instance creation.
 * One lock object serializes init, loading, instance creation and reads of the definitions. init
 * calls loadExtensionDefs, which builds the loader lazily through ensureBeansClassLoader;
 * getAllBeanClasses relies on init having filled appletExtensions. The list constructor builds the
 * loader, runs init, then reads each jar's manifest to add definitions.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.BeanManager;
import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.plugins.IBeanClassProvider;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Bean configuration
 */

public class ServerBeanManager extends BeanManager implements IBeanManagerInternal, IBeanClassProvider
{
	/**
	 * Serializes loader use, definition reads and instance creation across threads.
	 */
	private final Object lock;

	private final File beansDir;
	private final List<JarManager.ExtensionResource> beanResources = new ArrayList<JarManager.ExtensionResource>();
	private final Map<String, List<JarManager.ExtensionResource>> beanDefs = new HashMap<String, List<JarManager.ExtensionResource>>();
	private final ClassLoader parentLoader;

	private JarManager.Extension<Applet>[] appletExtensions;
	/**
	 * Set only by a directory scan; stays null when resources come from a list.
	 */
	private List<String> beanClassNames;

	private static final String[] strings;

	static
	{
		String[] encoded = { "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
	}

	// Decodes an entry of the obfuscated string table.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 12;
					break;
				case 1 :
					mask = 47;
					break;
				case 2 :
					mask = 77;
					break;
				case 3 :
					mask = 87;
					break;
				default :
					mask = 41;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public ServerBeanManager(ClassLoader parentLoader)
	{
		super();
		lock = new Object();
		this.parentLoader = parentLoader;
		beansDir = new File(Settings.getInstance().getProperty(strings[6]) + File.separator + strings[5]);
	}

	public ServerBeanManager(ClassLoader parentLoader, String dir)
	{
		super();
		lock = new Object();
		this.parentLoader = parentLoader;
		// The given path is used as it is, without the settings lookup.
		beansDir = new File(dir);
	}

	/*
	 * @see com.pritalia.j2db.BeanManager#getBeansDir()
	 */
	@Override
	public File getBeansDir()
	{
		return beansDir;
	}

	/**
	 * The scan receives beanResources twice and also fills beanDefs, keeping the class names it
	 * returns; the parent is parentLoader as given, with no fallback. On failure it logs and
	 * returns null, so a later call retries.
	 */
	private ClassLoader ensureBeansClassLoader()
	{
		if (_beansClassLoader == null)
		{
			try
			{
				if (beanResources.size() == 0 && getBeansDir().isDirectory())
				{
					beanClassNames = readDir(getBeansDir(), beanResources, beanResources, beanDefs, false);
				}
				_beansClassLoader = new ExtendableURLClassLoader(getUrls(beanResources), parentLoader, strings[0]);
			}
			catch (Throwable t)
			{
				Debug.error(strings[1] + t.getMessage());
				return null;
			}
		}
		return _beansClassLoader;
	}

	/**
	 * Call after beans directory has been set.
	 */
	private Map<String, List<JarManager.ExtensionResource>> loadExtensionDefs()
	{
		// Calling ensureBeansClassLoader here is what triggers the lazy directory scan before
		// extensions are searched.
		appletExtensions = getExtensions((ExtendableURLClassLoader)ensureBeansClassLoader(), Applet.class, beanResources);
		addCommonPackageToDefinitions(appletExtensions, beanDefs);
		return beanDefs;
	}


	/**
	 * Returns the loaded bean definitions.
	 * @return the map
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, List<JarManager.ExtensionResource>> getLoadedBeanDefs()
	{
		// The live map is returned; the lock covers only reading the reference, not later use.
		synchronized (lock)
		{
			return beanDefs;
		}
	}

	/**
	 * Returns all loadable bean classes.
	 * @return the array of classes, empty if no classes are found.
	 */
	@SuppressWarnings("unchecked")
	public Class<?>[] getAllBeanClasses()
	{
		synchronized (lock)
		{
			List<Class<?>> list = new ArrayList<Class<?>>();
			// Applet subclasses come first, then scanned names loaded through the bean loader;
			// names that fail are logged and left out, so the array can be shorter.
			for (JarManager.Extension<Applet> extension : appletExtensions)
			{
				list.add(extension.instanceClass);
			}
			if (beanClassNames != null)
			{
				for (String beanClassName : beanClassNames)
				{
					try
					{
						list.add(_beansClassLoader.loadClass(beanClassName));
					}
					catch (Throwable t)
					{
						Debug.error(strings[4] + t.toString());
					}
				}
			}
			return list.toArray(new Class<?>[list.size()]);
		}
	}

	/**
	 * Loads the class for a bean with a given name
	 * @param clsName the fully qualified class name
	 * @throws ClassNotFoundException
	 * @return the bean class
	 */
	@SuppressWarnings("unchecked")
	public Class< ? > loadBeanClass(String clsName) throws ClassNotFoundException
	{
		synchronized (lock)
		{
			// Without a bean loader the class is resolved through Class.forName with the caller's
			// loader.
			if (_beansClassLoader != null) return Class.forName(clsName, true, _beansClassLoader);
			else return Class.forName(clsName);
		}
	}

	/**
	 * Create a bean for a given class name.
	 * @param clsName the fully qualified class name
	 * @throws Exception 
	 * @return the bean instance
	 */
	@Override
	public Object createInstance(String clsName) throws Exception
	{
		synchronized (lock)
		{
			return super.createInstance(clsName);
		}
	}

	/**
	 * Flushes cached bean classes and bean defs.
	 */
	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		// Emptying beanDefs drops definitions added both by scans and by the list constructor.
		beanDefs.clear();
	}

	@Override
	public void dispose()
	{
		flushCachedItems();
		if (_beansClassLoader instanceof URLClassLoader)
		{
			try
			{
				// Any exception from the reflective call is ignored, and the loader reference is
				// dropped anyway.
				Method m = URLClassLoader.class.getMethod(strings[2], null);
				m.invoke(_beansClassLoader, null);

			}
			catch (Exception e)
			{
				// ignore
			}
		}
		_beansClassLoader = null;
	}

	/**
	 * Initialize the manager.
	 */
	@Override
	public void init()
	{
		synchronized (lock)
		{
			super.init();
			loadExtensionDefs();
		}
	}

	/**
	 * Extensible ctor. Scans List of JarManager.ExtensionResources.
	 * @param parentLoader
	 * @param beanResources
	 */
	public ServerBeanManager(ClassLoader parentLoader, final List<JarManager.ExtensionResource> beanResources)
	{
		// The loader is set before init, so ensureBeansClassLoader reuses it and no directory scan
		// runs, since beansDir is null.
		super();
		beansDir = null;
		this.lock = new Object();
		this.parentLoader = parentLoader;
		this.beanResources.addAll(beanResources);
		_beansClassLoader = new ExtendableURLClassLoader(getUrls(beanResources), parentLoader, strings[0]);
		init();

		for (JarManager.ExtensionResource exResource : beanResources)
		{
			URL url = exResource.jarUrl;
			InputStream is = null;
			try
			{
				is = (InputStream)url.getContent(new Class[] { InputStream.class });
				if (is != null)
				{
					// false turns off signature checking while the manifest is read.
					JarInputStream jis = new JarInputStream(is, false);
					Manifest m = jis.getManifest();
					// Class names listed under a manifest key; when present the resource is marked
					// as referring to beans and added per package.
					List<String> common = getClassNamesForKey(m, strings[3]);
					if (common.size() > 0)
					{
						exResource.refersToBeans = true;
						addCommonPackageToDefinitions(exResource, common, beanDefs);
					}
					else
					{
						List<JarManager.ExtensionResource> list = new ArrayList<JarManager.ExtensionResource>();
						list.add(exResource);
						// Without such names the jar gets its own entry keyed by the current map
						// size, e.g. "2" when two entries exist.
						beanDefs.put("" + beanDefs.size(), list);
					}
					jis.close();
				}
			}
			catch (IOException e)
			{
				// An IOException is logged and the loop goes on; finally closes the stream either
				// way.
				Debug.error(e);
			}
			finally
			{
				Utils.close(is);
			}
		}
	}
}
