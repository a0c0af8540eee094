/*
 * Bean manager for the runtime client that finds extension classes in jars and class entries under
 * a configured directory and loads them through one shared class loader. init runs the superclass
 * init and then loadExtensions under lock. loadExtensions builds the loader lazily through
 * createClassLoader, scans it for extensions, merges their common-package classes into classMap
 * and installs the loader as the Rhino Context class loader. getClasses, forName and
 * createInstance then work from that state under the same lock. getClasses and getJarModTime index
 * the extensions array, so they rely on init having filled it.
 */
package com.pritalia.j2db.runtime;

import com.pritalia.j2db.ClientBeanManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.Pair;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mozilla.javascript.Context;

/*
 * Bean manager impl for the runtime client
 */
public class ExtensionManager extends ClientBeanManager
{
	private final File directory;
	private final ClassLoader parentLoader;
	/**
	 * Keyed by jar URL; getJarModTime reads the values as Pair objects of jar file name and Long
	 * modification time, and readDir is given this map for both of its map arguments.
	 */
	private final Map jarUrls = new HashMap();
	
	public ExtensionManager(Properties props, ClassLoader parentLoader)
	{
		this.parentLoader = parentLoader;
		// The base path is the property named by lookupStrings[2]; if that property is absent,
		// getProperty returns null and the path starts with the text null.
		directory = new File(props.getProperty(lookupStrings[2]) + File.separator + lookupStrings[3]);

		classMap = new HashMap();
	}

	public File getDirectory()
	{
		return directory;
	}

	private ClassLoader createClassLoader()
	{
		// Built once; later calls return the cached loader.
		if (classLoader == null)
		{
			try
			{
				// The directory is scanned only when no jar URLs are known yet and it exists;
				// otherwise the loader is built from jarUrls as they stand, and an empty map gives
				// an empty URL array.
				if ((jarUrls.size() == 0) && getDirectory().isDirectory())
				{
					dirClassNames = readDir(getDirectory(), jarUrls, jarUrls, classMap, false);
				}

				URL[] urls = (URL[])jarUrls.keySet().toArray(new URL[jarUrls.size()]);
				classLoader = new ExtendableURLClassLoader(urls, parentLoader);
			}
			catch (Throwable e)
			{
				// Any Throwable is logged and null is returned, leaving classLoader unset so the
				// next call tries again.
				Debug.error(lookupStrings[1] + e.getMessage());
				return null;
			}
		}
		return classLoader;
	}


	/**
	 * Called from init while lock is held. If getExtensions throws an IOException, extensions
	 * keeps its previous value and only the error is logged.
	 */
	private Map loadExtensions()
	{
		try
		{
			// find all extensions
			extensions = getExtensions((ExtendableURLClassLoader)createClassLoader(), Applet.class, jarUrls);

			// add all common package classes to the global class list
			addCommonPackageToDefinitions(extensions, classMap);
		}
		catch (IOException ex)
		{
			Debug.error(ex);
		}
		// Runs even after an IOException, so Rhino scripts resolve classes through whatever loader
		// exists, possibly null.
		Context.setClassLoader(classLoader);
		return classMap;
	}
	
	/**
	 * Filled by addCommonPackageToDefinitions from the loaded extensions; the constructor and
	 * flushCachedItems each reset it to an empty map.
	 */
	private Map classMap;
	
	public Map getClassMap()
	{
		synchronized (lock)
		{
			return classMap;
		}
	}
	
	/**
	 * Null until loadExtensions assigns it.
	 */
	private JarManager.Extension[] extensions;
	/**
	 * Class names found by the directory scan, loaded by name in getClasses; null when no scan
	 * happened.
	 */
	private List dirClassNames;

	/**
	 * Shared by init, getClasses, forName, createInstance and getClassMap, so lookups wait while
	 * extensions are being loaded.
	 */
	private final Object lock = new Object();

	/**
	 * @return the last modification time of the jar file identified by jarfilename.
	 */
	public long getJarModTime(String jarfilename)
	{
		// Extension jars are checked first and jarUrls is the fallback; for example a Pair of
		// a.jar and 1000 only in jarUrls returns 1000, and a name found in neither gives -1.
		for (int x = 0; x < extensions.length; x++)
		{
			JarManager.Extension extension = extensions[x];
			if (extension.jarFileName.equals(jarfilename)) return extension.jarFileModTime;
		}
		Iterator it = jarUrls.values().iterator();

		while (it.hasNext())
		{
			Pair pair = (Pair)it.next();
			if (pair.getLeft().equals(jarfilename))
			{
				return ((Long)pair.getRight()).longValue();
			}
		}

		return -1;
	}

	/**
	 * Extension instance classes come first, then each directory class name loaded through
	 * classLoader; a name that fails to load is logged and skipped, so the array can be shorter
	 * than both sources combined.
	 */
	public Class[] getClasses()
	{
		synchronized (lock)
		{
			List classes = new ArrayList();
			for (int x = 0;x < extensions.length;x++)
			{
				classes.add(extensions[x].instanceClass);
			}
			if (dirClassNames != null)
			{
				Iterator it = dirClassNames.iterator();
				while (it.hasNext())
				{
					String className = (String)it.next();
					try
					{
						classes.add(classLoader.loadClass(className));
					}
					catch (Throwable e)
					{
						Debug.error(lookupStrings[0] + e.toString());
					}
				}
			}
			Class[] c = (Class[])classes.toArray(new Class[classes.size()]);
			return c;
		}
	}
	
	/**
	 * Once the extension loader exists, classes are initialized through it; before that,
	 * Class.forName resolves through this class's own loader.
	 */
	public Class forName(String name) throws ClassNotFoundException
	{
		synchronized (lock)
		{
			Class ret = null;
			if (classLoader != null)
			{
				ret = Class.forName(name, true, classLoader);
			}
			else
			{
				ret = Class.forName(name);
			}
			return ret;
		}
	}

	@Override
	public Object createInstance(String object) throws Exception
	{
		synchronized (lock)
		{
			return super.createInstance(object);
		}
	}
	
	/**
	 * Does not take lock; the new empty map stays empty until loadExtensions fills it again.
	 */
	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		classMap = new HashMap();
	}
	
	@Override
	public void init()
	{
		synchronized (lock)
		{
			super.init();
			loadExtensions();
		}
	}
	
	public static boolean finished = false;
	/**
	 * Used by index: 0 and 1 as prefixes of logged error messages, 2 as the property key of the
	 * base directory, 3 as the subdirectory name.
	 */
	private static final String[] lookupStrings;
	/**
	 * Each entry comes from one char array passed through the same per-index XOR loop, unrolled
	 * five positions at a time and stopping once the index reaches the length, then interned.
	 */
	static
	{
		String tmp = ""; //$NON-NLS-1$
		char[] chars0 = tmp.toCharArray();
		for(int i = 0, l = chars0.length;i < l;)
		{
			chars0[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars0[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars0[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars0[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars0[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			i++;
		}
		String[] strings = new String[4];
		tmp = new String(chars0).intern();
		strings[0] = tmp;
		tmp = ""; //$NON-NLS-1$
		char[] chars1 = tmp.toCharArray();
		for(int i = 0, l = chars1.length;i < l;)
		{
			chars1[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars1[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars1[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars1[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars1[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			i++;
		}
		tmp = new String(chars1).intern();
		strings[1] = tmp;
		tmp = ""; //$NON-NLS-1$
		char[] chars2 = tmp.toCharArray();
		for(int i = 0, l = chars2.length;i < l;)
		{
			chars2[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars2[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars2[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars2[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars2[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			i++;
		}
		tmp = new String(chars2).intern();
		strings[2] = tmp;
		tmp = ""; //$NON-NLS-1$
		char[] chars3 = tmp.toCharArray();
		for(int i = 0, l = chars3.length;i < l;)
		{
			chars3[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars3[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars3[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars3[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			if(++i >= l) break;
			chars3[i] ^= i % 5 != 4 ? i % 5 != 3 ? i % 5 != 2 ? i % 5 != 1 ? 3 : 111 : 44 : 39 : 18;
			i++;
		}
		tmp = new String(chars3).intern();
		strings[3] = tmp;
		// The array is published only after all four entries are set.
		lookupStrings = strings;
	}
}
