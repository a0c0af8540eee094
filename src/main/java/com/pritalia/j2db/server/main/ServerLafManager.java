/*
 * Finds look-and-feel classes and Metal themes in jar resources and installs them into Swing's
 * UIManager. Resources come either from a list passed to the constructor, which also builds the
 * class loader and scans at once, or from a directory that is read when a class loader is first
 * needed. init scans only while the definition map is empty, so flushCachedItems clears the map to
 * force a rescan. dispose also closes the class loader and may remove a UIManager default; text
 * constants come from a table built in the static block.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.LAFManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager.Extension;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.io.File;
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
	/**
	 * Parent for the LAF class loader; only the directory constructor sets it, otherwise this
	 * class's own loader is used.
	 */
	private ClassLoader loader;
	/**
	 * Also serves as the lock for init and as its scan marker: an empty map means a scan is due.
	 */
	private final Map<String, List<ExtensionResource>> lafDefs;

	private final File lafDir;
	private final List<ExtensionResource> lafResources = new ArrayList<ExtensionResource>();

	private Extension<LookAndFeel>[] lafExtensions;
	private Extension<MetalTheme>[] themeExtensions;

	public ServerLafManager(ClassLoader loader)
	{
		this.loader = loader;
		lafDir = new File(Settings.getInstance().getProperty(strings[1]) + File.separator + strings[10]);
		lafDefs = new HashMap<String, List<ExtensionResource>>();
	}

	public ServerLafManager(List<ExtensionResource> lafResources)
	{
		// The list constructor has no directory. It builds the class loader here, so
		// ensureLafClassLoader never reads getLAFDir, which is null in this case.
		lafDir = null;
		this.lafResources.addAll(lafResources);
		lafDefs = new HashMap<String, List<ExtensionResource>>();
		_lafClassLoader = ExtendableURLClassLoader.create(getUrls(lafResources), getClass().getClassLoader());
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

	/**
	 * Load the known laf classes, by looking at the jar manifest files.
	 */
	private Map<String, List<ExtensionResource>> scanLafDefs()
	{
		// Starts with the names already registered and grows as LAFs are installed, so no class is
		// installed twice, even when several jars hold it.
		Set<String> lafClassNames = new HashSet<String>();
		for (UIManager.LookAndFeelInfo lafInfo : lafInfos)
		{
			lafClassNames.add(lafInfo.getClassName());
		}

		// load all laf jars
		lafExtensions = getExtensions(_lafClassLoader, LookAndFeel.class, lafResources);
		for (Extension<LookAndFeel> extension : lafExtensions)
		{
			Class<?> lafClass = extension.instanceClass;
			if (!lafClassNames.contains(lafClass.getName()))
			{
				// install a new laf
				try
				{
					int lindex = lafClass.getName().lastIndexOf('.');
					// The display name is the text after the last dot, e.g. a.b.MyLaf becomes
					// MyLaf; with no dot, lastIndexOf gives -1 and the whole name is kept.
					UIManager.LookAndFeelInfo lafInfo = new UIManager.LookAndFeelInfo(lafClass.getName().substring(lindex + 1), lafClass.getName());
					UIManager.installLookAndFeel(lafInfo);
					Debug.trace(lafInfo);
					lafInfos.add(lafInfo);
					lafClassNames.add(lafInfo.getClassName());
				}
				catch (Throwable t)
				{
					// A LAF that fails to install is logged and skipped, so the rest still
					// install.
					Debug.error(strings[3] + lafClass.getName());
					Debug.error(t);
				}
			}
		}

		// add the laf class names from the jars
		addCommonPackageToDefinitions(lafExtensions, lafDefs);

		if (lafDefs.size() > 0)
		{
			// add the jars referenced by the manifest class path of each laf jar
			for (String name : lafDefs.keySet())
			{
				List<ExtensionResource> list = lafDefs.get(name);
				for (ExtensionResource element : list)
				{
					String jarfilename = element.jarFileName;
					if (jarfilename.toLowerCase().endsWith(strings[11]) || jarfilename.toLowerCase().endsWith(strings[4]))
					{
						List<String> classesFromManifestFile = getManifestClassPath(element.jarUrl);
						if (classesFromManifestFile != null && classesFromManifestFile.size() > 0)
						{
							// for each manifest class path entry, add the first matching laf resource
							List<ExtensionResource> l = new ArrayList<ExtensionResource>();
							l.add(element);
							// put on an existing key only replaces the value, so the loop over the
							// key set can continue; the new list starts with the jar itself.
							lafDefs.put(name, l);

							for (String other : classesFromManifestFile)
							{
								List<ExtensionResource> ll = getExtensions(lafDefs, other);
								if (ll != null)
								{
									// Empty lookups and resources already in the list are skipped,
									// so each jar appears only once.
									if (ll.size() < 1 || l.contains(ll.get(0))) continue;
									l.add(ll.get(0));
								}
							}
						}
					}
				}
			}
		}

		lafThemes = new HashMap<String, String>();
		themeExtensions = getExtensions(_lafClassLoader, MetalTheme.class, lafResources);
		for (Extension<MetalTheme> extension : themeExtensions)
		{
			Class<?> c = extension.instanceClass;
			String name = c.getName();
			int index = name.lastIndexOf('.');
			if (index != -1) name = name.substring(index + 1);
			// Themes are keyed by simple class name, so a later theme with the same simple name
			// replaces an earlier one.
			lafThemes.put(name, c.getName());
		}

		Debug.trace(strings[8] + lafDefs.size());
		return lafDefs;
	}

	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		lafDefs.clear();
	}

	/**
	 * Create all the data for the laf manager.
	 */
	@Override
	public void init()
	{
		synchronized (lafDefs)
		{
			if (lafDefs.size() == 0)
			{
				// register the laf class loader with the UIManager when the class can't be found directly
				if (!hasLafClass())
				{
					// The LAF loader is registered with UIManager only when the class cannot be
					// found directly; if building the loader fails, null is stored.
					UIManager.put(strings[9], ensureLafClassLoader());
				}
				scanLafDefs();
			}
		}
	}

	private boolean hasLafClass()
	{
		// Any Throwable, such as ClassNotFoundException or a linkage error, counts as the class
		// being absent.
		boolean hasCurrentLookandFeel = false;
		try
		{
			Class<?> cc = Class.forName(strings[5]);
			if (cc != null) hasCurrentLookandFeel = true;
		}
		catch (Throwable t)
		{
		}
		return hasCurrentLookandFeel;
	}

	private ClassLoader ensureLafClassLoader()
	{
		// load lafs
		if (_lafClassLoader == null)
		{
			try
			{
				// The directory is read only when no resources are known yet and it exists;
				// otherwise the loader is built from the current resources.
				if (lafResources.size() == 0 && getLAFDir().isDirectory())
				{
					readDir(getLAFDir(), lafResources, null, null, false);
				}

				_lafClassLoader = ExtendableURLClassLoader.create(getUrls(lafResources), loader != null ? loader : getClass().getClassLoader());

			}
			catch (Throwable e)
			{
				Debug.error(strings[6] + e.getMessage());
				// On failure _lafClassLoader stays null, so a later call tries again.
				return null;
			}
		}
		return _lafClassLoader;
	}

	@Override
	public Map<String, List<ExtensionResource>> getLoadedLAFDefs()
	{
		return lafDefs;
	}

	@Override
	public void dispose()
	{
		flushCachedItems();
		if (_lafClassLoader != null)
		{
			try
			{
				_lafClassLoader.close();
			}
			catch (Exception e)
			{
				// best effort
			}
		}
		IApplicationServerSingleton as = ApplicationServerRegistry.get();
		// The UIManager default is removed only if the system property differs from the constant
		// and, in addition, it is not a developer startup when a server is registered, or the OS
		// is not macOS when none is registered.
		if (!strings[0].equals(System.getProperty(strings[7])) && (as != null ? !as.isDeveloperStartup() : !Utils.isAppleMacOS()))
		{
			UIManager.getDefaults().remove(strings[2]);
		}
		// Cleared after closing so that ensureLafClassLoader builds a fresh loader on next use.
		_lafClassLoader = null;
	}

	private static final String[] strings;
	static
	{
		// decodes the string table of this class from two encoded blocks
		String[] decoded = new String[12];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = 4;
		int pos = -1;
		int key = 69;
		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do
			{
				int mask;
				switch (j % 7)
				{
					case 0 :
						mask = 39;
						break;
					case 1 :
						mask = 8;
						break;
					case 2 :
						mask = 125;
						break;
					case 3 :
						mask = 14;
						break;
					case 4 :
						mask = 118;
						break;
					case 5 :
						mask = 4;
						break;
					default :
						mask = 52;
						break;
				}
				chars[j] = (char)(chars[j] ^ (key ^ mask));
				j++;
			}
			while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < length)
			{
				chunkLength = encoded.charAt(pos);
			}
			else if (key == 69)
			{
				// continue with the second encoded block
				encoded = "";
				length = "".length();
				chunkLength = 4;
				pos = -1;
				key = 105;
			}
			else
			{
				break;
			}
		}
		strings = decoded;
	}
}
