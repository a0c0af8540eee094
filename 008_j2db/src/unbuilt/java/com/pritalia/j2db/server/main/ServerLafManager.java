package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.LAFManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager.Extension;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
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

public class ServerLafManager extends LAFManager implements ILAFManagerInternal
{
	@SuppressWarnings("nls")
	private static final String[] lafs_encoded = decode(new String[] { "lcgjnkjvx~yk:jc", "~>imfwtuH{<>",
		"ltei[@j)gi`5l|2|z>g2*38", "fjfl^=aw{p5je", "daq\u007F\u0017agha\u007Ffc5fXfel5llW;u{\u007F",
		"{h>lz>",
		"kd{lIx}e:kf{yz",
		"`rgfS\u000BadMm|{~e",
		"{zq}:Dabuw;mp}0ntvN/{1j~FwL8/qt|w|GzvzFo~ltj\u007F{&ycvxue}|kpq",
		"{tMs~{OX31<4|lukxv'[<{r|w}oeZ}]up","kd{y`rgfU\fNcvc|s',p\u007Fw|w{iSZsVy:" });

	private final Map<String, List<ExtensionResource>> lafDefs;
	private final File lafDir;

	private final List<ExtensionResource> extensionResources = new ArrayList<ExtensionResource>();

	private Extension<LookAndFeel>[] lafExtensions;
	private Extension<MetalTheme>[] themeExtensions;

	private ClassLoader parentLoader;

	// the strings are stored xor-masked with a rotating five value key
	private static String[] decode(String[] masked)
	{
		String[] plain = new String[masked.length];
		for (int i = 0; i < masked.length; i++)
		{
			char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 5)
				{
					case 0 :
						mask = 108;
						break;
					case 1 :
						mask = 103;
						break;
					case 2 :
						mask = 90;
						break;
					case 3 :
						mask = 49;
						break;
					default :
						mask = 124;
						break;
				}
				chars[j] = (char)(chars[j] ^ mask);
			}
			plain[i] = new String(chars).intern();
		}
		return plain;
	}

	public ServerLafManager(ClassLoader c)
	{
		super();
		parentLoader = c;
		lafDir = new File(Settings.getInstance().getProperty(lafs_encoded[7]) + File.separator + lafs_encoded[6]);
		lafDefs = new HashMap<String, List<ExtensionResource>>();
	}

	public ServerLafManager(List<ExtensionResource> clientJarsToUse)
	{
		lafDir = null;
		extensionResources.addAll(clientJarsToUse);
		lafDefs = new HashMap<String, List<ExtensionResource>>();
		_lafClassLoader = new ExtendableURLClassLoader(getUrls(clientJarsToUse), getClass().getClassLoader(), lafs_encoded[9]);
		init();
	}

	@Override
	public List<LookAndFeelInfo> getLAFInfos()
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
	 * Loads all defined look-and-feels and metal themes
	 * 
	 * @return the loaded look-and-feel definitions
	 */
	private Map<String, List<ExtensionResource>> loadLookAndFeelDefs()
	{

		Set<String> lafClasses = new HashSet<String>();
		for (LookAndFeelInfo laf : lafInfos)
		{
			lafClasses.add(laf.getClassName());
		}

		lafExtensions = getExtensions(_lafClassLoader, LookAndFeel.class, extensionResources);
		for (Extension<LookAndFeel> e : lafExtensions)
		{
			Class< ? > c = e.instanceClass;
			if (!lafClasses.contains(c.getName()))
			{
				try
				{
					int posDot = c.getName().lastIndexOf('.');
					LookAndFeelInfo laf = new LookAndFeelInfo(c.getName().substring(posDot + 1), c.getName());
					UIManager.installLookAndFeel(laf);
					Debug.trace(laf);
					lafInfos.add(laf);
					lafClasses.add(laf.getClassName());
				}
				catch (Throwable e1)
				{
					Debug.error(lafs_encoded[2] + c.getName());
					Debug.error(e1);
				}
			}
		}

		addCommonPackageToDefinitions(lafExtensions, lafDefs);
		if (lafDefs.size() > 0)
		{
			for (String key : lafDefs.keySet())
			{
				for (ExtensionResource er : lafDefs.get(key))
				{
					String name = er.jarFileName;
					if (name.toLowerCase().endsWith(lafs_encoded[1]) || name.toLowerCase().endsWith(lafs_encoded[0]))
					{
						List<String> l = getManifestClassPath(er.jarUrl);
						if (l != null && l.size() > 0)
						{
							List<ExtensionResource> jarFileList = new ArrayList<ExtensionResource>();
							jarFileList.add(er);
							lafDefs.put(key, jarFileList);
							for (String jar : l)
							{
								List<ExtensionResource> resolved = getExtensions(lafDefs, jar);
								if (resolved.size() >= 1 && !jarFileList.contains(resolved.get(0)))
								{
									jarFileList.add(resolved.get(0));
								}
							}
						}
					}
				}
			}
		}
		lafThemes = new HashMap<String, String>();
		themeExtensions = getExtensions(_lafClassLoader, MetalTheme.class, extensionResources);
		for (Extension<MetalTheme> e : themeExtensions)
		{
			Class< ? > c = e.instanceClass;
			String name = c.getName();
			int posDot = name.lastIndexOf('.');
			if (posDot != -1) name = name.substring(posDot + 1);
			lafThemes.put(name, c.getName());
		}
		Debug.trace(lafs_encoded[3] + lafDefs.size());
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
			if (lafDefs.size() == 0)
			{
				if (!isLafClassAvailable())
				{
					// are no laf classes available, use our own
					UIManager.put(lafs_encoded[5], createLafClassLoader());
				}
				super.init();
				loadLookAndFeelDefs();
			}
		}
	}

	private boolean isLafClassAvailable()
	{
		try
		{
			return Class.forName(lafs_encoded[4]) != null;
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
				if (extensionResources.size() == 0 && getLAFDir().isDirectory())
				{
					readDir(getLAFDir(), extensionResources, null, null, false);
				}
				_lafClassLoader = new ExtendableURLClassLoader(getUrls(extensionResources), parentLoader != null ? parentLoader : getClass().getClassLoader(),
					lafs_encoded[9]);
			}
			catch (Throwable e)
			{
				Debug.error(lafs_encoded[8] + e.getMessage()); // do not abort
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
		if (_lafClassLoader instanceof URLClassLoader)
		{
			try
			{
				Method close = URLClassLoader.class.getMethod(lafs_encoded[10], (Class< ? >[])null);
				close.invoke(_lafClassLoader, (Object[])null);
			}
			catch (Exception e)
			{
				//ignore
			}
		}
		_lafClassLoader = null;
	}
}
