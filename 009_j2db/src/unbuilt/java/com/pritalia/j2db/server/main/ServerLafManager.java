/*
 * Manages look-and-feel extensions for the server: it collects extension jar resources, either by
 * scanning a directory named in the settings or from a list given to the constructor, builds a
 * class loader over them, installs each LookAndFeel subclass it finds with Swing's UIManager, and
 * records each MetalTheme subclass in a theme map. The directory constructor only records paths,
 * so the caller runs init, which loads only while lafDefs is empty; the list constructor builds
 * its loader and runs init itself. flushCachedItems empties lafDefs so the next init loads again,
 * and dispose also drops the class loader.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.LAFManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.plaf.metal.MetalTheme;

/**
 * Server look and feel configuration.
 */

public class ServerLafManager extends LAFManager implements ILAFManagerInternal
{
	/**
	 * Jar resources whose URLs feed the class loader; filled from the constructor's list, or by
	 * scanning lafDir when still empty.
	 */
	private final List<JarManager.ExtensionResource> lafResources = new ArrayList<JarManager.ExtensionResource>();
	/**
	 * Final because init also locks on it; an empty map is what makes init load again.
	 */
	private final Map<String, List<JarManager.ExtensionResource>> lafDefs;
	private final File lafDir;
	private JarManager.Extension<LookAndFeel>[] lafExtensions;
	private JarManager.Extension<MetalTheme>[] themeExtensions;
	private ClassLoader parentLoader;

	/**
	 * Strings for setting keys, messages and names, filled once by the static block through
	 * decode.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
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
					mask = 103;
					break;
				case 1 :
					mask = 100;
					break;
				case 2 :
					mask = 93;
					break;
				case 3 :
					mask = 118;
					break;
				default :
					mask = 85;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public File getLAFDir()
	{
		return lafDir;
	}

	/**
	 * Builds the loader once; the directory is scanned only when no resources are held and it
	 * exists, and the parent is parentLoader or else this class's loader. Any Throwable is logged
	 * and null returned, leaving the field null so a later call tries again.
	 */
	private ClassLoader ensureLafClassLoader()
	{
		if (_lafClassLoader == null)
		{
			try
			{
				if (lafResources.size() == 0 && getLAFDir().isDirectory())
				{
					readDir(getLAFDir(), lafResources, null, null, false);
				}
				_lafClassLoader = new ExtendableURLClassLoader(getUrls(lafResources), parentLoader == null ? this.getClass().getClassLoader() : parentLoader,
					strings[3]);
			}
			catch (Throwable t)
			{
				Debug.error(strings[10] + t.getMessage());
				return null;
			}
		}
		return _lafClassLoader;
	}

	/**
	 * Call after the LAF directory has been set.
	 */
	private Map<String, List<JarManager.ExtensionResource>> loadLafDefs()
	{
		// Set L&Fs and themes
		Set<String> loadedLafClassnames = new HashSet<String>();
		// Names of LAFs already known are seeded first, so none is installed twice.
		for (LookAndFeelInfo lafInfo : lafInfos)
		{
			loadedLafClassnames.add(lafInfo.getClassName());
		}
		lafExtensions = getExtensions(_lafClassLoader, LookAndFeel.class, lafResources);
		for (JarManager.Extension<LookAndFeel> lafExtension : lafExtensions)
		{
			Class<LookAndFeel> cls = lafExtension.instanceClass;
			if (!loadedLafClassnames.contains(cls.getName()))
			{
				try
				{
					// The display name is the simple class name, e.g. "a.b.MyLaf" gives idx 3 and
					// "MyLaf"; with no dot idx is -1 and substring(0) keeps the whole name.
					int idx = cls.getName().lastIndexOf('.');
					LookAndFeelInfo lafInfo = new LookAndFeelInfo(cls.getName().substring(idx + 1), cls.getName());
					UIManager.installLookAndFeel(lafInfo);
					Debug.trace(lafInfo);
					lafInfos.add(lafInfo);
					loadedLafClassnames.add(lafInfo.getClassName());
				}
				catch (Throwable e)
				{
					// Don't add this LAF.
					Debug.error(strings[8] + cls.getName());
					Debug.error(e);
				}
			}
		}
		addCommonPackageToDefinitions(lafExtensions, lafDefs);
		// Re-build lafDefs from the manifest class path of the matching library jars.
		if (lafDefs.size() > 0)
		{
			// put only replaces the value of an existing key, which is not a structural change, so
			// the key-set loop goes on, while the inner loop keeps walking the old list; when
			// several of its resources qualify, the last one's list is the one kept.
			for (String key : lafDefs.keySet())
			{
				List<JarManager.ExtensionResource> extList = lafDefs.get(key);
				for (JarManager.ExtensionResource resource : extList)
				{
					String name = resource.jarFileName;
					// Only jar names ending in one of two suffixes, compared in lower case, are
					// rebuilt.
					if (!(name.toLowerCase().endsWith(strings[7]) || name.toLowerCase().endsWith(strings[9])))
					{
						continue;
					}
					List<String> extensions = getManifestClassPath(resource.jarUrl);
					if (extensions != null && extensions.size() > 0)
					{
						// The new list starts with the jar itself, then takes the first resource
						// found for each manifest class-path entry, skipping ones already present.
						List<JarManager.ExtensionResource> resourceList = new ArrayList<JarManager.ExtensionResource>();
						resourceList.add(resource);
						lafDefs.put(key, resourceList);
						for (String path : extensions)
						{
							List<JarManager.ExtensionResource> pathExts = getExtensions(lafDefs, path);
							if (pathExts != null && pathExts.size() >= 1 && !resourceList.contains(pathExts.get(0)))
							{
								resourceList.add(pathExts.get(0));
							}
						}
					}
				}
			}
		}
		// The theme map is replaced on every load; themes sharing a simple class name overwrite
		// each other, the later one winning.
		lafThemes = new HashMap<String, String>();
		themeExtensions = getExtensions(_lafClassLoader, MetalTheme.class, lafResources);
		for (JarManager.Extension<MetalTheme> themeExtension : themeExtensions)
		{
			Class<MetalTheme> cls = themeExtension.instanceClass;
			String cn = cls.getName();
			int idx = cn.lastIndexOf('.');
			String key = idx != -1 ? cn.substring(idx + 1) : cn;
			lafThemes.put(key, cls.getName());
		}
		Debug.trace(strings[6] + lafDefs.size());
		return lafDefs;
	}

	/**
	 * Ctor. Uses the default LAF directory and the given parent class loader.
	 * @param parentLoader
	 */
	public ServerLafManager(ClassLoader parentLoader)
	{
		this.parentLoader = parentLoader;
		// The directory is the settings property value joined with a fixed subdirectory name.
		lafDir = new File(Settings.getInstance().getProperty(strings[0]) + File.separator + strings[1]);
		lafDefs = new HashMap<String, List<JarManager.ExtensionResource>>();
	}

	/**
	 * Extensible ctor. Scans List of JarManager.ExtensionResources.
	 * @param resources
	 */
	public ServerLafManager(List<JarManager.ExtensionResource> resources)
	{
		// lafDir stays null here, so getLAFDir returns null; the loader is built at once with this
		// class's loader as parent, and init runs immediately.
		super();
		lafDir = null;
		this.lafResources.addAll(resources);
		lafDefs = new HashMap<String, List<JarManager.ExtensionResource>>();
		_lafClassLoader = new ExtendableURLClassLoader(getUrls(resources), this.getClass().getClassLoader(), strings[3]);
		init();
	}

	@Override
	public List<UIManager.LookAndFeelInfo> getLAFInfos()
	{
		return lafInfos;
	}

	@Override
	public Map<String, String> getLoadedThemes()
	{
		return lafThemes;
	}

	/**
	 * Returns the loaded LAF definitions.
	 * @return the map
	 */
	@Override
	public Map<String, List<JarManager.ExtensionResource>> getLoadedLAFDefs()
	{
		return lafDefs;
	}

	/**
	 * Flushes cached L&F classes and defs.
	 */
	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		// Clearing lafDefs is what lets a later init load everything again.
		lafDefs.clear();
	}

	@Override
	public void dispose()
	{
		flushCachedItems();
		if (_lafClassLoader instanceof URLClassLoader)
		{
			try
			{
				// A public no-argument URLClassLoader method is looked up and invoked
				// reflectively; any exception, including a missing method, is ignored and the
				// reference is dropped anyway.
				Method m = URLClassLoader.class.getMethod(strings[2], null);
				m.invoke(_lafClassLoader, null);

			}
			catch (Exception e)
			{
				// ignore
			}
		}
		_lafClassLoader = null;
	}

	/**
	 * Initialize the manager.
	 */
	@Override
	public void init()
	{
		synchronized (lafDefs)
		{
			// Repeated calls do nothing until the definitions are flushed.
			if (lafDefs.size() == 0)
			{
				// The loader is put into UIManager under a key only when the probe class cannot be
				// loaded.
				if (!isKnownClassAvailable()) UIManager.put(strings[4], ensureLafClassLoader());
				super.init();
				loadLafDefs();
			}
		}
	}

	private boolean isKnownClassAvailable()
	{
		try
		{
			// Class.forName never returns null, so success yields true, and any Throwable, linkage
			// errors included, yields false.
			return Class.forName(strings[5]) != null;
		}
		catch (Throwable t)
		{
			// ignore
		}
		return false;
	}
}
