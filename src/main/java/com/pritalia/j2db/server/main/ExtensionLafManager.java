/*
 * Discovers Swing look-and-feel classes and Metal themes in extension jars and registers them with
 * UIManager. Jars come from a given resource list, or from a directory under a settings path read
 * when the class loader is first created. init does its work only while lafDefs is empty: it may
 * put the loader into UIManager's defaults, calls super.init, then loadLafDefs. loadLafDefs
 * installs look-and-feels UIManager does not yet know, groups jar resources per definition using
 * their manifest class paths, and maps each theme's simple class name to its full name.
 * flushCachedItems empties lafDefs so a later init loads again, and dispose also releases and
 * drops the loader.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.LAFManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.JarManager.Extension;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalTheme;

public class ExtensionLafManager extends LAFManager implements ILAFManagerInternal
{
	/**
	 * Jar resources the loader is built over; filled by the list constructor or by readDir in
	 * createLafClassLoader.
	 */
	private final List<ExtensionResource> lafResources = new ArrayList<ExtensionResource>();
	/**
	 * Also the monitor init synchronizes on, so it must be set in every constructor.
	 */
	private final Map<String, List<ExtensionResource>> lafDefs;
	private final File lafDir;
	
	private Extension<LookAndFeel>[] lafExtensions;
	private Extension<MetalTheme>[] themeExtensions;
	/**
	 * Stays null in the list constructor; createLafClassLoader then uses this class's own loader
	 * as parent.
	 */
	private ClassLoader parentLoader;

	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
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
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 14;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 122;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	

	public ExtensionLafManager(ClassLoader parentLoader)
	{
		this.parentLoader = parentLoader;

		this.lafDir = new File(Settings.getInstance().getProperty(STRINGS[9]) + File.separator + STRINGS[8]);
		lafDefs = new HashMap<String, List<ExtensionResource>>();
	}
	
	public ExtensionLafManager(List<ExtensionResource> resources)
	{
		this.lafDir = null;
		this.lafResources.addAll(resources);		
		lafDefs = new HashMap<String, List<ExtensionResource>>();
		// The loader is set before init so createLafClassLoader returns it and never reads a
		// directory.
		_lafClassLoader = new ExtendableURLClassLoader(getUrls(resources), getClass().getClassLoader(), 
				STRINGS[0]);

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
	
	@Override
	public File getLAFDir()
	{
		return lafDir;
	}

	private Map<String, List<ExtensionResource>> loadLafDefs()
	{
		// first put the installedLookAndFeels classes in our list so we don't add them as extra.
		HashSet<String> alreadyFoundLookAndFeels = new HashSet<String>();
		Iterator<UIManager.LookAndFeelInfo> it = lafInfos.iterator();
		while (it.hasNext())
		{
			UIManager.LookAndFeelInfo tmpUIinfo = it.next();
			alreadyFoundLookAndFeels.add(tmpUIinfo.getClassName());
		}
		
		lafExtensions = getExtensions(_lafClassLoader, LookAndFeel.class, lafResources);
		for (JarManager.Extension<LookAndFeel> ext : lafExtensions)
		{
			Class<?> cls = ext.instanceClass;
			if (!alreadyFoundLookAndFeels.contains(cls.getName()))
			{
				// if not already known, add it. (it was not in the  UIManager.getInstalledLookAndFeels)
				try
				{
					// The display name is the simple class name: "a.b.FooLookAndFeel" gives
					// "FooLookAndFeel"; with no dot, lastIndexOf is -1 and substring(0) keeps the
					// full name.
					int dotIndex = (cls.getName()).lastIndexOf('.');
					UIManager.LookAndFeelInfo tmpUIinfo = new UIManager.LookAndFeelInfo(cls.getName().substring(dotIndex+1), cls.getName());

					UIManager.installLookAndFeel(tmpUIinfo);
					Debug.trace(tmpUIinfo);
					lafInfos.add(tmpUIinfo);
					alreadyFoundLookAndFeels.add(tmpUIinfo.getClassName());
				}
				catch (Throwable t)
				{
					// A class that fails to install is logged and skipped; the remaining
					// extensions are still processed.
					Debug.error(STRINGS[4]+cls.getName());
					Debug.error(t);
				}
			}
		}
		
		addCommonPackageToDefinitions(lafExtensions, lafDefs);
		if (lafDefs.size() > 0)
		{
			for (String className : lafDefs.keySet())
			{
				for (ExtensionResource rsc : lafDefs.get(className))
				{
					String jarName = rsc.jarFileName;
					// Only resources whose name ends in one of the two suffixes are checked for a
					// manifest class path.
					if (jarName.toLowerCase().endsWith(STRINGS[5]) || jarName.toLowerCase().endsWith(STRINGS[3]))
					{
						java.util.List<String> classNames = getManifestClassPath(rsc.jarUrl);
						if (classNames != null && classNames.size() > 0)
						{
							List<ExtensionResource> rscList = new ArrayList<ExtensionResource>();
							rscList.add(rsc);
							// Putting to a key already in the map replaces its value without a
							// structural change, so the loop over keySet can continue.
							lafDefs.put(className,rscList);
							Iterator<String> classnameIte = classNames.iterator();
							while (classnameIte.hasNext()) 
							{
								String className2 = classnameIte.next();
								// find the extra one
								List<ExtensionResource> found = getExtensions(lafDefs, className2);
								// Only the first resource of each referenced entry is added, and
								// never one already in the list.
								if (found != null && found.size() >= 1 && !rscList.contains(found.get(0))) 
								{
									// add to the definitions rsc
									rscList.add(found.get(0));
								}
							}
						}
					}
				}
			}
		}
		
		// Rebuilt on every load; themes with the same simple name in different packages overwrite
		// each other, so the last one found wins.
		lafThemes = new HashMap<String, String>();
		themeExtensions = getExtensions(_lafClassLoader, MetalTheme.class, lafResources);
		for (JarManager.Extension<MetalTheme> ext : themeExtensions)
		{
			Class<?> cls = ext.instanceClass;
			String className = cls.getName();
			int classLastIndex = className.lastIndexOf('.');
			if (classLastIndex != -1) className = className.substring(classLastIndex + 1);
			lafThemes.put(className, cls.getName());
		}
		
		Debug.trace(STRINGS[2] + lafDefs.size());
		return lafDefs;
	}
	
	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		lafDefs.clear();
	}
	
	@Override
	public void init()
	{
		synchronized (lafDefs)
		{
			// An empty map marks "not loaded"; if loading finds no definitions, every later init
			// call repeats the work.
			if (lafDefs.size() == 0)
			{
				// The loader is registered in UIManager's defaults only when the class lookup
				// fails.
				if (!isClassAvailable())
				{
					// otherwise register our class loader with the UIManager
					UIManager.put(STRINGS[7], createLafClassLoader());
				}
				super.init();
				loadLafDefs();
			}
		}
	}

	private boolean isClassAvailable()
	{
		try
		{
			// Any Throwable, including linkage errors, counts as the class not being available.
			return Class.forName(STRINGS[10]) != null;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	private ClassLoader createLafClassLoader()
	{
		if (_lafClassLoader == null)
		{
			try
			{
				if (lafResources.size() == 0 && STRINGS[8].length() > 0 && getLAFDir().isDirectory()) // a hidden folder name is read as absent, not as the root
					readDir(getLAFDir(), lafResources, null, null, false);
				// With no parent given, this class's own loader becomes the parent.
				_lafClassLoader = new ExtendableURLClassLoader(getUrls(lafResources), 
						parentLoader==null?getClass().getClassLoader():parentLoader, 
						STRINGS[0]);
			}
			catch (Throwable e)
			{
				// Any failure is logged and a null loader is returned to init.
				Debug.error(STRINGS[1] + e.getMessage());
				return null;
			}
		}
		return _lafClassLoader;
	}

	/**
	 * @see com.pritalia.j2db.ILAFManagerInternal#getLoadedLAFDefs()
	 */
	@Override
	public Map<String, List<ExtensionResource>> getLoadedLAFDefs()
	{
		// The live map is returned, so a later flushCachedItems empties what callers hold.
		return lafDefs;
	}
	

	@Override
	public void dispose()
	{
		flushCachedItems();
		
		if (_lafClassLoader instanceof URLClassLoader)
		{		
			try
			{
				// Reflection failures are ignored; the loader reference is dropped either way.
				URLClassLoader.class.getMethod(STRINGS[6], new Class[] { }).invoke(_lafClassLoader, new Object[] {});
			}
			catch (Exception e)
			{
				// ignored
			}
		}
		
		_lafClassLoader = null;
	}

}
