/*
 * Finds bean and extension jars and loads their classes through one shared class loader built over
 * those jars on top of a parent loader. Jars come either from an explicit resource list, read
 * eagerly in the constructor, or from a beans directory scanned lazily the first time a class
 * loader is needed. Jar manifests and loaded extensions fill one map of bean definitions. init
 * must run before getAllBeanClasses, because that method walks the extensions array that init
 * fills; the lookup, creation and init methods synchronize on a private lock.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.BeanManager;
import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.plugins.IBeanClassProvider;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager.Extension;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
import com.pritalia.j2db.util.Settings;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Get and load jar resources. Typically used to find and get access to bean definitions.
 * 
 * @see com.pritalia.j2db.util.JarManager
 */
public class JarBeanManager extends BeanManager implements IBeanManagerInternal, IBeanClassProvider
{
	/*
	 * _____________________________________________________________ Declare the statics
	 */

	private final static String[] STRINGS;

	/**
	 * Decodes the string table once at class load; the second call keeps filling the array from
	 * the index where the first call stopped.
	 */
	static
	{
		String[] decoded = new String[8];
		int count = decodeChunks("", '8', 116, decoded, 0);
		decodeChunks("", 'Z', 111, decoded, count);
		STRINGS = decoded;
	}

	/*
	 * _____________________________________________________________ Declare the instance
	 */

	private final ClassLoader parentLoader;
	/**
	 * Null for the resource-list constructor, which sets the class loader before init, so
	 * ensureClassLoader never reaches the directory scan for it.
	 */
	private final File beansDir;

	private final List<ExtensionResource> extensionResources = new ArrayList<ExtensionResource>();
	/**
	 * Cleared by flushCachedItems and refilled only by the resource-list constructor or by
	 * loadExtensions.
	 */
	private final Map<String, List<ExtensionResource>> beanDefinitions = new HashMap<String, List<ExtensionResource>>();

	private Extension<Applet>[] extensions;

	/**
	 * Class names found by the directory scan; stays null when no scan happened, which
	 * getAllBeanClasses checks before loading them.
	 */
	private List<String> beanClassNames;
	private final Object lock = new Object();

	public JarBeanManager(ClassLoader parentLoader)
	{
		super();
		this.parentLoader = parentLoader;
		beansDir = new File(Settings.getInstance().getProperty(STRINGS[5]) + File.separator + STRINGS[7]);
	}

	public JarBeanManager(ClassLoader parentLoader, String path)
	{
		super();
		this.parentLoader = parentLoader;
		beansDir = new File(path);
	}

	public JarBeanManager(ClassLoader parentLoader, List<ExtensionResource> resources)
	{
		super();
		this.parentLoader = parentLoader;
		beansDir = null;

		extensionResources.addAll(resources);
		// The loader must exist before init, because init's loadExtensions goes through
		// ensureClassLoader, which would otherwise try to scan a beansDir that is null here.
		_beansClassLoader = ExtendableURLClassLoader.create(getUrls(resources), parentLoader);
		init();// loads the extensions through the beans class loader

		for (ExtensionResource extensionResource : resources)
		{
			URL url = extensionResource.jarUrl;
			try (JarInputStream jis = new JarInputStream(url.openStream(), false))
			{
				Manifest man = jis.getManifest();
				if (man != null)
				{
					List<String> names = getClassNamesForKey(man, STRINGS[1]);
					if (names.size() > 0)
					{
						// A manifest that lists class names marks the jar as referring to beans
						// and registers those names as definitions.
						extensionResource.refersToBeans = true;
						addCommonPackageToDefinitions(extensionResource, names, beanDefinitions);
					}
					else
					{
						// no class names listed in the manifest, register the jar itself as a definition
						List<ExtensionResource> list = new ArrayList<ExtensionResource>();
						list.add(extensionResource);
						// The key is the current map size, so with three entries already present
						// the jar is stored under "3".
						beanDefinitions.put("" + beanDefinitions.size(), list); //$NON-NLS-1$
					}
				}
				else
				{
					// A jar without a manifest is only logged and adds no definition; an I/O
					// failure on one jar is logged and the loop moves on to the next.
					Debug.error(STRINGS[3] + url + STRINGS[0] + STRINGS[6]);
				}
			}
			catch (IOException e)
			{
				Debug.error(e);
			}
		}
	}

	/**
	 * Splits a blob of length-prefixed chunks and decodes each chunk into the target array.
	 */
	private static int decodeChunks(String blob, int firstLength, int key, String[] target, int index)
	{
		// The blob is a run of chunks: the caller gives the first chunk's length, and each later
		// chunk is preceded by one char holding its length. For example, with firstLength 3 and
		// blob "abc" + (char)2 + "de", the chunks "abc" and "de" go to target[index] and
		// target[index+1], and index+2 is returned.
		int length = firstLength;
		int pos = 0;
		while (true)
		{
			target[index++] = decode(blob.substring(pos, pos + length), key);
			pos += length;
			if (pos >= blob.length()) return index;
			length = blob.charAt(pos);
			pos++;
		}
	}

	private static String decode(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();
		int i = 0;
		do
		{
			chars[i] = (char)(chars[i] ^ (key ^ mask(i)));
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	private static int mask(int index)
	{
		switch (index % 7)
		{
			case 0 :
				return 27;
			case 1 :
				return 118;
			case 2 :
				return 56;
			case 3 :
				return 34;
			case 4 :
				return 3;
			case 5 :
				return 54;
			default :
				return 55;
		}
	}

	@Override
	public File getBeansDir()
	{
		return beansDir;
	}

	private ClassLoader ensureClassLoader()
	{
		// Built once; later calls return the cached loader.
		if (_beansClassLoader == null)
		{
			try
			{
				// The directory is scanned only when no jars are known yet; the class names it
				// returns are kept for getAllBeanClasses.
				if (extensionResources.size() == 0 && getBeansDir().isDirectory())
				{
					beanClassNames = readDir(getBeansDir(), extensionResources, extensionResources, beanDefinitions, false);
				}
				_beansClassLoader = ExtendableURLClassLoader.create(getUrls(extensionResources), parentLoader);
			}
			catch (Throwable t)
			{
				// Any failure, errors included, is logged and yields null, leaving
				// _beansClassLoader unset so a later call tries again.
				Debug.error(STRINGS[4] + t.getMessage());
				return null;
			}
		}
		return _beansClassLoader;
	}

	private Map<String, List<ExtensionResource>> loadExtensions()
	{
		// Replaces the extensions array on each call and merges the found extensions into the same
		// definitions map.
		extensions = getExtensions((ExtendableURLClassLoader)ensureClassLoader(), Applet.class, extensionResources);
		addCommonPackageToDefinitions(extensions, beanDefinitions);
		return beanDefinitions;
	}

	@Override
	public Map<String, List<ExtensionResource>> getLoadedBeanDefs()
	{
		synchronized (lock)
		{
			// Returns the live map rather than a copy, so the lock covers only reading the
			// reference.
			return beanDefinitions;
		}
	}

	public Class<?>[] getAllBeanClasses()
	{
		synchronized (lock)
		{
			List<Class< ? >> list = new ArrayList<Class< ? >>();
			for (Extension<?> bean : extensions)
			{
				list.add(bean.instanceClass);
			}

			// also load the classes that were read from the beans dir
			if (beanClassNames != null)
			{
				for (String className : beanClassNames)
				{
					try
					{
						// A class that fails to load is logged and skipped, so the result can be
						// shorter than the extensions plus the scanned names.
						list.add(_beansClassLoader.loadClass(className));
					}
					catch (Throwable t)
					{
						Debug.error(STRINGS[2] + t.toString());
					}
				}
			}
			return list.toArray(new Class[list.size()]);
		}
	}

	public Class< ? > findBeanClass(String className) throws ClassNotFoundException
	{
		synchronized (lock)
		{
			Class< ? > clazz = null;
			if (_beansClassLoader != null)
			{
				clazz = Class.forName(className, true, _beansClassLoader);
			}
			else
			{
				// Without a beans loader the lookup falls back to the loader that defined this
				// class.
				clazz = Class.forName(className);
			}
			return clazz;
		}
	}

	@Override
	public Object createInstance(String name) throws Exception
	{
		synchronized (lock)
		{
			return super.createInstance(name);
		}
	}

	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		beanDefinitions.clear();
	}

	@Override
	public void dispose()
	{
		// flush the caches, then close the beans class loader
		flushCachedItems();
		// Close errors are ignored, so a failed close still clears the loader reference below.
		if (_beansClassLoader instanceof URLClassLoader)
		{
			try
			{
				((URLClassLoader)_beansClassLoader).close();
			}
			catch (Exception e)
			{
			}
		}
		_beansClassLoader = null;
	}

	@Override
	public void init()
	{
		synchronized (lock)
		{
			super.init(); // call this always
			// Runs after the base init inside the same lock, so the synchronized lookups do not
			// see the extensions half loaded.
			loadExtensions();
		}
	}
}
