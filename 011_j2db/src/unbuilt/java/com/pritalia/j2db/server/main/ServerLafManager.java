/*
 * Gathers LookAndFeel and MetalTheme classes from jar resources, installs each new look and feel
 * in UIManager and records each theme by its simple class name. The resource-list constructor
 * builds the loader from the given jars with this class's loader as parent and runs init at once.
 * The ClassLoader constructor only fixes a directory, and the loader is then built by
 * ensureLafClassLoader, which init calls only when a particular class cannot be loaded. init does
 * its work only while lafDefs is empty and locks on lafDefs; flushCachedItems clears that map, so
 * the next init loads everything again. lafInfos and lafThemes are inherited state filled by
 * loadLafDefinitions.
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
import javax.swing.plaf.metal.MetalTheme;

public class ServerLafManager extends LAFManager implements ILAFManagerInternal
{
	private final List<JarManager.ExtensionResource> lafResources = new ArrayList<JarManager.ExtensionResource>();
	/**
	 * Also serves as the lock object for init.
	 */
	private final Map<String, List<JarManager.ExtensionResource>> lafDefs;
	private final File lafDir;
	private JarManager.Extension<LookAndFeel>[] lafExtensions;
	private JarManager.Extension<MetalTheme>[] themeExtensions;
	/**
	 * Stays null with the resource-list constructor; ensureLafClassLoader then uses this class's
	 * own loader as parent.
	 */
	private ClassLoader parentLoader;

	public ServerLafManager(List<JarManager.ExtensionResource> themeResources)
	{
		this.lafDir = null;
		this.lafResources.addAll(themeResources);
		this.lafDefs = new HashMap<String, List<JarManager.ExtensionResource>>();

		_lafClassLoader = new ExtendableURLClassLoader(getUrls(themeResources), getClass().getClassLoader(), P1[6]);

		init();
	}

	public ServerLafManager(ClassLoader parent)
	{
		this.parentLoader = parent;
		// A settings property value joined with a fixed subfolder name.
		lafDir = new File(Settings.getInstance().getProperty(P1[8]) + File.separator + P1[7]);
		this.lafDefs = new HashMap<String, List<JarManager.ExtensionResource>>();
	}

	/**
	 * @see com.pritalia.j2db.ILAFManagerInternal#getLAFInfos()
	 */
	@Override
	public List<UIManager.LookAndFeelInfo> getLAFInfos()
	{
		return lafInfos;
	}

	/**
	 * @see com.pritalia.j2db.ILAFManagerInternal#getLoadedThemes()
	 */
	@Override
	public Map<String, String> getLoadedThemes()
	{
		return lafThemes;
	}

	/**
	 * @return Returns the lafDir.
	 */
	@Override
	public File getLAFDir()
	{
		return lafDir;
	}

	private Map<String, List<JarManager.ExtensionResource>> loadLafDefinitions()
	{
		// Seeded with the class names already known so that each look and feel is installed only
		// once; names are added as they are installed, which also skips repeats among the
		// extensions.
		Set<String> lookupNames = new HashSet<String>();
		for (UIManager.LookAndFeelInfo lookAndFeelInfo : lafInfos)
		{
			lookupNames.add(lookAndFeelInfo.getClassName());//add all existing lfs
		}
		lafExtensions = getExtensions(_lafClassLoader, LookAndFeel.class, lafResources);
		for (JarManager.Extension e : lafExtensions)
		{
			Class cls = (Class)e.instanceClass;
			if (!lookupNames.contains(cls.getName()))
			{
				try
				{
					String name = cls.getName();
					int ix = name.lastIndexOf('.');
					// The display name is the simple class name, e.g. "a.b.FooLaf" gives "FooLaf";
					// a name with no dot is used whole.
					UIManager.LookAndFeelInfo lookAndFeelInfo = new UIManager.LookAndFeelInfo(
						(ix != -1) ? name.substring(ix + 1) : cls.getName(),
						cls.getName());

					UIManager.installLookAndFeel(lookAndFeelInfo);
					Debug.trace(lookAndFeelInfo);

					lafInfos.add(lookAndFeelInfo);
					lookupNames.add(lookAndFeelInfo.getClassName());

				}
				catch (Throwable e1)
				{
					// An install failure is logged and the loop moves on to the next extension.
					Debug.error(P1[1] + cls.getName());
					Debug.error(e1);
				}
			}

		}
		addCommonPackageToDefinitions(lafExtensions, lafDefs);

		//set properties for the ones having extra files
		if (lafDefs.size() > 0)
		{
			for (String key : lafDefs.keySet())
			{
				List<JarManager.ExtensionResource> lookAndFeelDefs = lafDefs.get(key);
				for (JarManager.ExtensionResource er : lookAndFeelDefs)
				{
					String asName = er.jarFileName;
					// Only jars whose file name ends, ignoring case, with one of two suffixes from
					// the string table are checked for a manifest class path.
					if (!asName.toLowerCase().endsWith(P1[4]) && !asName.toLowerCase().endsWith(P1[2]))
					{
						continue;
					}
					List<String> alias = getManifestClassPath(er.jarUrl);
					if (alias != null && alias.size() > 0)
					{
						List<JarManager.ExtensionResource> nemu = new ArrayList<JarManager.ExtensionResource>();
						nemu.add(er);
						// Replaces this key's list with a new one starting with the current jar;
						// putting under an existing key is not a structural change to the HashMap,
						// so the key loop goes on, while the inner loop keeps walking the old
						// list.
						lafDefs.put(key, nemu);

						for (String name : alias)
						{
							// Each manifest class path entry is looked up among all definitions,
							// and only the first match is appended if not already present.
							List<JarManager.ExtensionResource> extraClass = getExtensions(lafDefs, name);
							if (extraClass.size() >= 1)
							{
								// only the first match is added
								if (!nemu.contains(extraClass.get(0)))
								{
									nemu.add(extraClass.get(0));
								}
							}
						}
					}
				}
			}
		}

		//add all themes content of all themes
		lafThemes = new HashMap<String, String>();
		// lafThemes is rebuilt on every call; two themes with the same simple name leave only the
		// later one.
		themeExtensions = getExtensions(_lafClassLoader, MetalTheme.class, lafResources);
		for (JarManager.Extension<MetalTheme> e : themeExtensions)
		{
			Class<MetalTheme> clz = e.instanceClass;
			String name = clz.getName();
			int ix = name.lastIndexOf('.');
			lafThemes.put((ix != -1) ? name.substring(ix + 1) : name, clz.getName());
		}
		Debug.trace(P1[3] + lafDefs.size());
		return lafDefs;
	}

	/**
	 * @see com.pritalia.j2db.ILAFManagerInternal#flushCachedItems()
	 */
	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		lafDefs.clear();
	}

	/**
	 * @see com.pritalia.j2db.ILAFManagerInternal#init()
	 */
	@Override
	public void init()
	{
		synchronized (lafDefs)
		{
			if (lafDefs.size() == 0)
			{
				// When that class cannot be loaded, the look and feel loader is put into the UI
				// defaults before super.init runs.
				if (!isLafClassAvailable())
				{
					// register the laf class loader in the UI defaults
					UIManager.put(P1[0], ensureLafClassLoader());
				}
				super.init();
				loadLafDefinitions();
			}
		}
	}

	private boolean isLafClassAvailable()
	{
		try
		{
			// Any Throwable, including a missing class, gives false.
			return Class.forName(P1[10]) != null;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	private ClassLoader ensureLafClassLoader()
	{
		try
		{
			if (_lafClassLoader == null)
			{
				if (lafResources.size() == 0 && getLAFDir().isDirectory())
				{
					// Only lafResources is filled here; no definitions map is passed.
					readDir(getLAFDir(), lafResources, null, null, false);
				}
				_lafClassLoader = new ExtendableURLClassLoader(getUrls(lafResources), parentLoader == null ? getClass().getClassLoader() : parentLoader, P1[6]);
			}
		}
		catch (Throwable e)
		{
			Debug.error(P1[9] + e.getMessage());
			return null;
		}
		return _lafClassLoader;
	}

	/**
	 * @see com.pritalia.j2db.ILAFManagerInternal#getLoadedLAFDefs()
	 */
	@Override
	public Map<String, List<JarManager.ExtensionResource>> getLoadedLAFDefs()
	{
		return lafDefs;
	}

	/**
	 * @see com.pritalia.j2db.ILAFManagerInternal#dispose()
	 */
	@Override
	public void dispose()
	{
		flushCachedItems();
		if (_lafClassLoader != null && _lafClassLoader instanceof URLClassLoader)
		{
			try
			{
				// Reflectively calls a no-argument method named in the string table; failures are
				// ignored and the loader is set to null regardless.
				Method closeMethod = URLClassLoader.class.getMethod(P1[5], (Class[])null);
				closeMethod.invoke(_lafClassLoader, (Object[])null);
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		_lafClassLoader = null;
	}

	private static final String[] P1 = new String[11];

	/**
	 * Each stored string is rebuilt by XOR-ing every char with a key chosen by its position mod 5
	 * (4, 114, 28, 17, 17), then interned; positions 3 and 4 share key 17.
	 */
	static
	{
		String[] sa = P1;
		sa[0] = "7U MTFMrP,(V'bxUh>";
		sa[1] = "7^I6%XY=3D=tC^.,$$0[e^<";
		sa[2] = "&6O[,+";
		sa[3] = "7@L3d(=Mjo|7Lpx/bd:sCVG)";
		sa[4] = "6@Id_]r";
		sa[5] = "76cFysM\\(@;/-cX,";
		sa[6] = "23IiSRje";
		sa[7] = "7ELcW IM^Qo";
		sa[8] = "CUsUG@HiRcQVL^dNij";
		sa[9] = "7Sm[[p2YKeF<CC3JJ5YZ SH";
		sa[10] = "7YV5vuveWe`mhN{4PtFbT:BRV/i8'aF";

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
						k = 4;
						break;
					case 1 :
						k = 114;
						break;
					case 2 :
						k = 28;
						break;
					case 3 :
						k = 17;
						break;
					default :
						k = 17;
						break;
				}
				chars[j] = (char)(chars[j] ^ k);
			}
			sa[i] = new String(chars).intern();
		}
	}
}
