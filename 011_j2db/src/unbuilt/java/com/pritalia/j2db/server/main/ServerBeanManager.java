/*
 * Builds and holds a class loader and a map of definitions for Applet-based bean classes, drawn
 * from jar resources that are either passed in or read from a bean directory. The resource-list
 * constructor sets the loader itself, calls init, then reads each jar's manifest to add more
 * entries to beanDefs. The other constructors set no loader, so one is built by
 * ensureBeansClassLoader when init runs loadBeanDefinitions. beanDefs, beanExtensions and the
 * loader are shared state, and most public methods guard them with one lock object. dispose clears
 * cached items, closes the loader by reflection and sets it to null.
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

public class ServerBeanManager extends BeanManager implements IBeanManagerInternal, IBeanClassProvider
{
	private final ClassLoader parentLoader;
	private List<String> beanClassNames;
	/**
	 * Jars backing the bean loader: copied from the constructor list, or filled by readDir when
	 * empty and the bean directory exists.
	 */
	private final List<JarManager.ExtensionResource> extensionResources = new ArrayList<JarManager.ExtensionResource>();
	/**
	 * Groups of resources keyed by name; a jar whose manifest has no bean class entry gets its own
	 * group under the current map size as a string.
	 */
	private final Map<String, List<JarManager.ExtensionResource>> beanDefs = new HashMap<String, List<JarManager.ExtensionResource>>();
	private JarManager.Extension<Applet>[] beanExtensions;
	private final Object lock = new Object();
	private final File beansDir;


	public ServerBeanManager(ClassLoader parent, String dir)
	{
		this.parentLoader = parent;
		beansDir = new File(dir);
	}

	/**
	 * The directory is a settings property value joined with a fixed subfolder name; nothing is
	 * loaded until init.
	 */
	public ServerBeanManager(ClassLoader parent)
	{
		this.parentLoader = parent;
		beansDir = new File(Settings.getInstance().getProperty(P1[2]) + File.separator + P1[1]);
	}

	public ServerBeanManager(ClassLoader parentCl, List<JarManager.ExtensionResource> beanResources)
	{
		// The loader is set before init, so ensureBeansClassLoader returns it without ever reading
		// the null bean directory.
		this.beansDir = null;
		this.parentLoader = parentCl;
		this.extensionResources.addAll(beanResources);
		_beansClassLoader = new ExtendableURLClassLoader(getUrls(beanResources), parentCl, P1[4]);
		// init fills beanDefs from the extensions first; the manifest loop below then adds further
		// groups to the same map.
		init();
		for (JarManager.ExtensionResource er : beanResources)
		{
			URL url = er.jarUrl;
			InputStream is = null;

			try
			{
				is = (InputStream)url.getContent(new Class[] { InputStream.class });

				if (is != null)
				{
					JarInputStream jis = new JarInputStream(is, false);

					Manifest manifest = jis.getManifest();
					// Jars whose manifest lists class names under this key are flagged as
					// referring to beans and merged into groups by common package.
					List<String> alias = getClassNamesForKey(manifest, P1[6]);
					if (alias.size() > 0)
					{
						er.refersToBeans = true;
						addCommonPackageToDefinitions(er, alias, beanDefs);
					}
					else
					{
						List<JarManager.ExtensionResource> lst = new ArrayList<JarManager.ExtensionResource>();
						lst.add(er);
						// With two groups already present, this jar is stored under key "2".
						beanDefs.put("" + beanDefs.size(), lst);
					}
					jis.close();
				}
			}
			catch (IOException ex)
			{
				Debug.error(ex);
			}
			finally
			{
				// Runs on success and on an IOException, so the stream is closed either way.
				Utils.close(is);
			}
		}
	}

	@Override
	public File getBeansDir()
	{
		return beansDir;
	}

	/**
	 * Ensure beansClassLoader is initialized.
	 */
	private ClassLoader ensureBeansClassLoader()
	{
		try
		{
			if (_beansClassLoader == null)
			{
				if (extensionResources.size() == 0 && getBeansDir().isDirectory())
				{
					// The same list is passed twice, and readDir also fills beanDefs; the returned
					// class names are loaded later by getAllBeanClasses.
					beanClassNames = readDir(getBeansDir(), extensionResources, extensionResources, beanDefs, false);
				}
				_beansClassLoader = new ExtendableURLClassLoader(getUrls(extensionResources), parentLoader, P1[4]);
			}
		}
		catch (Throwable e)
		{
			Debug.error(P1[3] + e.getMessage());
			// Any failure while reading the directory or building the loader is logged and yields
			// null instead of a loader.
			return null;
		}
		return _beansClassLoader;
	}

	private Map<String, List<JarManager.ExtensionResource>> loadBeanDefinitions()
	{
		//set the bean definitions if any
		ExtendableURLClassLoader processingCL = ((ExtendableURLClassLoader)ensureBeansClassLoader());
		// Collects the Applet subclasses found in the resources; getAllBeanClasses iterates this
		// array, so init must have run first.
		beanExtensions = getExtensions(processingCL, Applet.class, extensionResources);
		addCommonPackageToDefinitions(beanExtensions, beanDefs);
		return beanDefs;
	}

	@Override
	public Map<String, List<JarManager.ExtensionResource>> getLoadedBeanDefs()
	{
		synchronized (lock)
		{
			return beanDefs;
		}
	}

	/**
	 * Joins the classes found as extensions with the classes named by readDir, the latter loaded
	 * through the bean loader; a name that fails to load is logged and skipped.
	 */
	public Class< ? >[] getAllBeanClasses()
	{
		synchronized (lock)
		{
			List<Class> classes = new ArrayList<Class>();
			for (JarManager.Extension<Applet> e : beanExtensions)
			{
				classes.add(e.instanceClass);
			}
			if (beanClassNames != null && beanClassNames.size() > 0)
			{
				for (String beanName : beanClassNames)
				{
					try
					{
						classes.add(_beansClassLoader.loadClass(beanName));
					}
					catch (Throwable t)
					{
						Debug.error(P1[5] + t.toString());
					}
				}
			}
			return classes.toArray(new Class[classes.size()]);
		}
	}

	/**
	 * @param name the name of the bean class to load
	 *
	 * @return the class object
	 * @throws ClassNotFoundException
	 */
	public Class< ? > loadBeanClass(String name) throws ClassNotFoundException
	{
		synchronized (lock)
		{
			// Without a bean loader, the class is resolved with the loader of this class.
			Class< ? > retval = (_beansClassLoader != null) ? Class.forName(name, true, _beansClassLoader) : Class.forName(name);
			return retval;
		}
	}

	@Override
	public Object createInstance(String className) throws Exception
	{
		synchronized (lock)
		{
			return super.createInstance(className);
		}
	}

	/**
	 * @see com.pritalia.j2db.BeanManager#flushCachedItems()
	 */
	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		// Clears beanDefs without taking the lock, unlike the accessors.
		beanDefs.clear();
	}

	@Override
	public void dispose()
	{
		flushCachedItems();
		if (_beansClassLoader != null && _beansClassLoader instanceof URLClassLoader)
		{
			try
			{
				// Looks up a no-argument method on URLClassLoader by the name held in the string
				// table; any reflection failure is ignored and the loader is dropped regardless.
				Method closeMethod = URLClassLoader.class.getMethod(P1[0], (Class[])null);
				closeMethod.invoke(_beansClassLoader, (Object[])null);
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		_beansClassLoader = null;
	}

	/**
	 * @see com.pritalia.j2db.BeanManager#init()
	 */
	@Override
	public void init()
	{
		synchronized (lock)
		{
			super.init();
			loadBeanDefinitions();
		}
	}

	private static final String[] P1 = new String[7];

	/**
	 * Each stored string is rebuilt by XOR-ing every char with a key chosen by its position mod 5
	 * (33, 37, 123, 100, 113), then interned; for example position 7 gives 7 mod 5 = 2, key 123.
	 */
	static
	{
		String[] sa = P1;
		sa[0] = "";
		sa[1] = "7ELcW IM^Qo";
		sa[2] = "CUsUG@HiRcQVL^dNij";
		sa[3] = "7Sm[[p2YKeF<CC3JJ5YZ SH";
		sa[4] = "6@Id_]r";
		sa[5] = "7@LSdXMjXzT3N$M(LV=9J";
		sa[6] = "23IiSRje";

		// decode the string table
		for (int i = 0; i < sa.length; i++)
		{
			char[] chars = sa[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int k;
				switch (j % 5)
				{
					case 0 :
						k = 33;
						break;
					case 1 :
						k = 37;
						break;
					case 2 :
						k = 123;
						break;
					case 3 :
						k = 100;
						break;
					default :
						k = 113;
						break;
				}
				chars[j] = (char)(chars[j] ^ k);
			}
			sa[i] = new String(chars).intern();
		}
	}
}
