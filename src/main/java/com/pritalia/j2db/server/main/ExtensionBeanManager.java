/*
 * Loads Applet bean classes from extension jars and exposes them through a class loader built over
 * those jars' URLs. The jars come either from a resource list given to the constructor or from a
 * beans directory read when the loader is first created. The resource-list constructor builds the
 * loader, calls init, then reads each jar's manifest to group resources into beanDefs. init runs
 * loadBeanDefs, which fills beanExtensions and beanDefs, and the lookup methods read that shared
 * state under lock. dispose clears the definitions, invokes a no-argument URLClassLoader method by
 * reflection and drops the loader.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.BeanManager;
import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.plugins.IBeanClassProvider;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;

public class ExtensionBeanManager extends BeanManager 
	implements IBeanManagerInternal, IBeanClassProvider
{
	/**
	 * Jar resources the class loader is built over; filled by the list constructor, or by readDir
	 * the first time the loader is created.
	 */
	private final List<JarManager.ExtensionResource> resources = new ArrayList<JarManager.ExtensionResource>();
	/**
	 * Maps a definition key to the resources that make it up; shared with readDir,
	 * addCommonPackageToDefinitions and the list constructor.
	 */
	private final Map<String, List<ExtensionResource>> beanDefs = new HashMap<String, List<ExtensionResource>>();
	private JarManager.Extension<Applet>[] beanExtensions;
	/**
	 * Class names read from the beans directory; stays null when no directory was read, which
	 * getAllBeanClasses checks before using it.
	 */
	private List<String> beanNames;
	
	private final Object lock = new Object();
	private final File beansDir;
	private final ClassLoader parentLoader;

	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	// strings are stored xor-ed with a repeating five value key
	private static String decode(String encoded)
	{
		// Each char is XOR-ed with a key picked by its index modulo 5, so the five keys repeat;
		// for example index 7 gives 7 % 5 = 2 and key 22.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 98;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 44;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	public ExtensionBeanManager(ClassLoader parentLoader)
	{
		super();
		this.parentLoader = parentLoader;
		
		// a hidden folder name is read as absent, not as the directory above (the file system root when the key's value is empty)
		this.beansDir = STRINGS[1].length() > 0 ? new File(
										Settings.getInstance().getProperty(STRINGS[2]) 
										+ File.separator + STRINGS[1]) : null;
	}
	
	/**
	 * custombeansDir must not be null, since new File(String) throws NullPointerException on null.
	 */
	public ExtensionBeanManager(ClassLoader parentLoader, String custombeansDir)
	{
		super();
		this.parentLoader = parentLoader;
		
		this.beansDir = new File(custombeansDir);
	}
	
	public ExtensionBeanManager(ClassLoader parentLoader, List<ExtensionResource> resources)
	{
		super();
		this.parentLoader = parentLoader;
		this.beansDir = null;
		this.resources.addAll(resources);
		// The loader is set before init so createBeansClassLoader sees it non-null and never reads
		// a directory for this instance.
		_beansClassLoader = new ExtendableURLClassLoader(getUrls(resources), parentLoader, STRINGS[3]);
		init();
		for (JarManager.ExtensionResource rsc : resources)
		{
			URL u = rsc.jarUrl;
			InputStream is = null;
			try
			{
				is = (InputStream)u.getContent(new Class[] { InputStream.class });
				if(is != null)
				{
					// The false argument turns off signature verification while the manifest is
					// read.
					JarInputStream jar = new JarInputStream(is, false);
					java.util.jar.Manifest manifest = jar.getManifest();
					List<String> classNames = getClassNamesForKey(manifest, STRINGS[4]);
					// make a list of rsc, so we can store them under one definition
					if (classNames.size() > 0)
					{
						rsc.refersToBeans = true;
						addCommonPackageToDefinitions(rsc, classNames, beanDefs);
					}
					else
					{
						// A jar listing no classes still gets its own entry, keyed by the map's
						// current size as a decimal string; with 3 entries the key is "3".
						List<JarManager.ExtensionResource> fakeList = 
							new ArrayList<JarManager.ExtensionResource>();
						fakeList.add(rsc);
						beanDefs.put(beanDefs.size() + "", fakeList);
					}
					jar.close();
				}
			}
			catch (IOException ex)
			{
				Debug.error(ex);
			}
			finally
			{
				// The raw stream is closed here even when reading the jar throws.
				Utils.close(is);
			}
		}
	}

	@Override
	public File getBeansDir()
	{
		return this.beansDir;
	}
	

	private ClassLoader createBeansClassLoader()
	{
		// The loader is built only once; later calls return the same instance until dispose sets
		// it to null.
		if (_beansClassLoader == null)
		{
			try
			{
				// The directory is read only when no resources were supplied; readDir fills
				// resources and beanDefs and returns the bean class names.
				if (resources.size() == 0 && getBeansDir() != null && getBeansDir().isDirectory())
				{
					beanNames = readDir(getBeansDir(), resources, resources, beanDefs, false);
				}
				_beansClassLoader = new ExtendableURLClassLoader(getUrls(resources), parentLoader, STRINGS[3]);
			}
			catch (Throwable e)
			{
				// Any Throwable, including class-loading errors, is logged and reported as a null
				// loader.
				Debug.error(STRINGS[6] + e.getMessage());
				return null;
			}
		}
		return _beansClassLoader;
	}

	private Map<String, List<ExtensionResource>> loadBeanDefs()
	{
		beanExtensions = getExtensions((ExtendableURLClassLoader)createBeansClassLoader(), Applet.class, resources);
		addCommonPackageToDefinitions(beanExtensions, beanDefs);
		return beanDefs;
	}

	@Override
	public Map<String, List<ExtensionResource>> getLoadedBeanDefs()
	{
		synchronized (lock)
		{
			return beanDefs;
		}
	}

	public Class<?>[] getAllBeanClasses()
	{
		synchronized (lock)
		{
			List<Class<?>> v = new ArrayList<Class<?>>();
			for (JarManager.Extension<Applet> ext : beanExtensions)
			{
				v.add(ext.instanceClass);
			}

			// extra beans from beans folder ?
			if (beanNames != null)
			{
				for (String name : beanNames)
				{
					try
					{
						// Each name is loaded on its own, so one failing class is logged and
						// skipped without dropping the others.
						Class<?> cls = _beansClassLoader.loadClass(name);
						v.add(cls);
					}
					catch (Throwable e)
					{
						Debug.error(STRINGS[5] + e.toString());
					}
				}
			}

			return v.toArray(new Class[v.size()]);
		}
	}
	
	public Class<?> findBeanClass(String className) throws ClassNotFoundException
	{
		synchronized (lock)
		{
			// Without a bean loader, for example after dispose, the one-argument form resolves
			// through this class's own loader.
			return _beansClassLoader != null ? 
					Class.forName(className, true, _beansClassLoader) : 
					Class.forName(className);
		}
	}
	
	@Override
	public Object createInstance(String classname) throws Exception
	{
		synchronized (lock)
		{
			return super.createInstance(classname);
		}
	}
	
	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		// The map is emptied in place, so callers still holding the map from getLoadedBeanDefs see
		// it empty.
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
				// Reflection failures are ignored; the loader reference is dropped either way.
				URLClassLoader.class.getMethod(STRINGS[0], new Class[] { }).invoke(_beansClassLoader, new Object[] {});
			}
			catch (Exception e)
			{
				// ignored
			}
		}
		
		_beansClassLoader = null;
	}

	@Override
	public void init()
	{
		synchronized (lock)
		{
			super.init();
			loadBeanDefs();
		}
	}

	
}
