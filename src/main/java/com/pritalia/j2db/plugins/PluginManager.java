/*
 * Finds plugin jars and builds one class loader over the plugin jars followed by the
 * support-library jars. It creates client and server plugins from that loader and keeps their
 * instances in one synchronized list. Plugins that are also column converters or validators are
 * registered with this manager's registries. The client plugin definitions are scanned once and
 * cached until flushCachedItems, which unloads every instance and clears that cache. A static list
 * of all managers lets dispose flush each of them.
 */
package com.pritalia.j2db.plugins;

import com.pritalia.j2db.dataprocessing.ColumnConverterRegistry;
import com.pritalia.j2db.dataprocessing.ColumnValidatorRegistry;
import com.pritalia.j2db.dataprocessing.IColumnConverter;
import com.pritalia.j2db.dataprocessing.IColumnValidator;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the plugins from the plugins directory of the server (or the given extension jars) and keeps their instances.
 */
public class PluginManager extends JarManager implements IPluginManagerInternal
{
	/**
	 * Each constructor adds its manager here; dispose copies the list and clears it before
	 * flushing the copies.
	 */
	private static final List<PluginManager> managers = Collections.synchronizedList(new ArrayList<PluginManager>());

	protected ExtendableURLClassLoader _pluginsClassLoader;
	protected final List<ExtensionResource> pluginExtensions = new ArrayList<ExtensionResource>();
	protected final List<ExtensionResource> supportLibExtensions = new ArrayList<ExtensionResource>();
	protected final List<Extension> clientPluginExtensions = new ArrayList<Extension>();

	/**
	 * Shared by the client and server load paths; every loop in this class holds the list's own
	 * lock, because a synchronized list must be locked by hand while it is iterated.
	 */
	private final List<IPlugin> loadedPlugins = Collections.synchronizedList(new ArrayList<IPlugin>());
	private final ClassLoader parentLoader;
	/**
	 * Resolved from the application server directory in the settings when the manager is built;
	 * only the first constructor scans it.
	 */
	private final File pluginDir = new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(Settings.getInstance()), "plugins");
	private final PluginManager$ColumnConverterManager columnConverterManager = new PluginManager$ColumnConverterManager();
	private final PluginManager$ColumnValidatorManager columnValidatorManager = new PluginManager$ColumnValidatorManager();

	public PluginManager(ClassLoader parent)
	{
		this.parentLoader = parent;
		try
		{
			// A failure while reading the directory is only logged, and the class loader is still
			// built from whatever the lists gathered.
			if (pluginDir.isDirectory()) readDir(pluginDir, pluginExtensions, supportLibExtensions, null, false);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		// Plugin jars are listed first and support jars after, so plugins and their libraries load
		// through one loader whose parent is the given one.
		List<ExtensionResource> all = new ArrayList<ExtensionResource>(pluginExtensions);
		all.addAll(supportLibExtensions);
		_pluginsClassLoader = new ExtendableURLClassLoader(getUrls(all), parent);
		managers.add(this);
	}

	public PluginManager(List<ExtensionResource> extensions, List<ExtensionResource> supportLibs, ClassLoader parent)
	{
		this.parentLoader = parent;
		// A null list counts as empty.
		if (extensions != null) pluginExtensions.addAll(extensions);
		if (supportLibs != null) supportLibExtensions.addAll(supportLibs);
		List<ExtensionResource> all = new ArrayList<ExtensionResource>(pluginExtensions);
		all.addAll(supportLibExtensions);
		_pluginsClassLoader = new ExtendableURLClassLoader(getUrls(all), parent);
		managers.add(this);
	}

	public void init()
	{
	}

	public File getPluginDir()
	{
		return pluginDir;
	}

	public ClassLoader getClassLoader()
	{
		return _pluginsClassLoader != null ? _pluginsClassLoader : parentLoader;
	}

	public IClientPlugin loadClientPlugin(Class< ? > cls) throws Exception
	{
		// Needs a no-argument constructor; if the constructor or load throws, the plugin is not
		// added and the exception goes to the caller.
		IClientPlugin plugin = (IClientPlugin)cls.getDeclaredConstructor().newInstance();
		plugin.load();
		loadedPlugins.add(plugin);
		return plugin;
	}

	/**
	 * @return the client plugins found in the plugin jars (the start pages list their jars for the client)
	 */
	@SuppressWarnings("unchecked")
	public synchronized Extension[] loadClientPluginDefs()
	{
		// The scan runs only while the cache is empty, so a scan that finds nothing is repeated on
		// the next call.
		if (clientPluginExtensions.size() == 0)
		{
			for (Extension ext : getExtensions(_pluginsClassLoader, IClientPlugin.class, pluginExtensions))
			{
				clientPluginExtensions.add(ext);
			}
		}
		return clientPluginExtensions.toArray(new Extension[clientPluginExtensions.size()]);
	}

	public void loadClientPlugins(Object clientPluginAccess)
	{
		loadClientPluginDefs();
		for (Extension ext : clientPluginExtensions)
		{
			// Skips classes that already have an instance, so calling this again does not create
			// duplicates.
			if (getPlugin(ext.instanceClass) != null) continue;
			try
			{
				IClientPlugin plugin = loadClientPlugin(ext.instanceClass);
				// The plugin is already in the loaded list at this point, so a failing initialize
				// is logged but the instance stays loaded.
				checkPluginForConvertersAndValidators(plugin);
				// Access of any other type skips initialize entirely.
				if (clientPluginAccess instanceof IClientPluginAccess) plugin.initialize((IClientPluginAccess)clientPluginAccess);
			}
			catch (Throwable t)
			{
				Debug.error(t);
			}
		}
	}

	/**
	 * Registers the converters and validators a plugin offers.
	 */
	public void checkPluginForConvertersAndValidators(IClientPlugin plugin)
	{
		if (plugin instanceof IColumnConverter) columnConverterManager.registerConvertor((IColumnConverter)plugin);
		if (plugin instanceof IColumnValidator) columnValidatorManager.registerValidator((IColumnValidator)plugin);
	}

	public void initServerPlugins(IServerAccess serverAccess)
	{
		// Unlike the client definitions, the server extensions are scanned again on every call.
		for (Extension< ? > ext : getExtensions(_pluginsClassLoader, IServerPlugin.class, pluginExtensions))
		{
			if (getPlugin(ext.instanceClass) != null) continue;
			try
			{
				IServerPlugin plugin = (IServerPlugin)ext.instanceClass.getDeclaredConstructor().newInstance();
				plugin.load();
				// The plugin is added only after both load and initialize succeed, so one that
				// failed is tried again on the next call.
				plugin.initialize(serverAccess);
				loadedPlugins.add(plugin);
				if (plugin instanceof IColumnConverter) columnConverterManager.registerConvertor((IColumnConverter)plugin);
				if (plugin instanceof IColumnValidator) columnValidatorManager.registerValidator((IColumnValidator)plugin);
			}
			catch (Throwable t)
			{
				Debug.error(t);
			}
		}
	}

	private IPlugin getPlugin(Class< ? > cls)
	{
		synchronized (loadedPlugins)
		{
			for (IPlugin plugin : loadedPlugins)
			{
				// Matches the exact class only; an instance of a subclass does not count.
				if (plugin.getClass() == cls) return plugin;
			}
		}
		return null;
	}

	public IPlugin getPlugin(Class clazz, String id)
	{
		synchronized (loadedPlugins)
		{
			for (IPlugin plugin : loadedPlugins)
			{
				// Returns the first match in load order: a null id accepts any instance of the
				// class, otherwise the id must equal the class name or, for a client plugin, its
				// getName().
				if (clazz.isInstance(plugin) && (id == null || id.equals(plugin.getClass().getName()) ||
					(plugin instanceof IClientPlugin && id.equals(((IClientPlugin)plugin).getName()))))
				{
					return plugin;
				}
			}
		}
		return null;
	}

	public List getPlugins(Class clazz)
	{
		// A new list is returned, so callers can change it without touching the loaded plugins.
		List<IPlugin> result = new ArrayList<IPlugin>();
		synchronized (loadedPlugins)
		{
			for (IPlugin plugin : loadedPlugins)
			{
				if (clazz.isInstance(plugin)) result.add(plugin);
			}
		}
		return result;
	}

	public <T> T getPluginInstance(Class<T> interfaceClass)
	{
		synchronized (loadedPlugins)
		{
			for (IPlugin plugin : loadedPlugins)
			{
				// Returns the first loaded plugin that implements the interface.
				if (interfaceClass.isInstance(plugin)) return interfaceClass.cast(plugin);
			}
		}
		return null;
	}

	public ColumnConverterRegistry getColumnConverterManager()
	{
		return columnConverterManager;
	}

	public ColumnValidatorRegistry getColumnValidatorManager()
	{
		return columnValidatorManager;
	}

	public void flushCachedItems()
	{
		synchronized (loadedPlugins)
		{
			for (IPlugin plugin : loadedPlugins)
			{
				try
				{
					// A plugin that throws on unload is logged and the others are still unloaded.
					plugin.unload();
				}
				catch (Throwable t)
				{
					Debug.error(t);
				}
			}
			loadedPlugins.clear();
		}
		// Emptying the cache makes the next loadClientPluginDefs scan the jars again.
		clientPluginExtensions.clear();
	}

	/**
	 * Unloads the plugins of every plugin manager.
	 */
	public static void dispose()
	{
		// Takes a snapshot before clearing, so each manager registered at this point is flushed
		// exactly once.
		PluginManager[] all = managers.toArray(new PluginManager[0]);
		managers.clear();
		for (PluginManager manager : all)
		{
			manager.flushCachedItems();
		}
	}
}
