/*
 * Registers one client plugin at runtime. Its jar and any library jars are added to the shared
 * plugin class loader and recorded in the manager's extension lists. The named class is then
 * loaded, wrapped as an extension, instantiated and scanned for converters and validators. Any
 * exception is logged and rethrown as a PluginException, and jars and entries added before the
 * failure stay registered.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.plugins.IClientPlugin;
import com.pritalia.j2db.plugins.PluginException;
import com.pritalia.j2db.plugins.PluginManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.JarManager.Extension;
import com.pritalia.j2db.util.JarManager.ExtensionResource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ClientPluginManager extends PluginManager
{
	public ClientPluginManager(ClassLoader loader)
	{
		super(loader);
	}

	public ClientPluginManager(List<ExtensionResource> pluginResources, List<ExtensionResource> plugins_lib_resources, ClassLoader loader)
	{
		super(pluginResources, plugins_lib_resources, loader);
	}

	public void addClientExtension(String instancename, URL url, URL[] urls) throws PluginException
	{
		try
		{
			// One timestamp is shared by the plugin jar and all of its library jars, so they carry
			// the same modification date.
			long modificationDate = System.currentTimeMillis();
			ExtensionResource prio_plugin_extension = new ExtensionResource(url, modificationDate);
			_pluginsClassLoader.addURL(prio_plugin_extension.jarUrl);
			pluginExtensions.add(prio_plugin_extension);

			List<ExtensionResource> prio_lib_plugin_extensions = new ArrayList<ExtensionResource>();
			if (urls != null)
			{
				Iterator<URL> lu = Arrays.asList(urls).iterator();
				while (lu.hasNext())
				{
					ExtensionResource lib_extension = new ExtensionResource((URL)lu.next(), modificationDate);
					// now just place the plugin and lib jars in the CP.
					_pluginsClassLoader.addURL(lib_extension.jarUrl);
					supportLibExtensions.add(lib_extension);
					prio_lib_plugin_extensions.add(lib_extension);
				}
			}
			// Linking the libraries to the plugin resource records which jars belong to it; a null
			// urls array leaves this list empty.
			prio_plugin_extension.libs = prio_lib_plugin_extensions;

			// This must come after the addURL calls above, since the class and its dependencies
			// are resolved from those jars.
			Class<?> pluginClass = _pluginsClassLoader.loadClass(instancename);

			Extension<IClientPlugin> plugin = new Extension<IClientPlugin>(prio_plugin_extension, pluginClass, IClientPlugin.class);
			clientPluginExtensions.add(plugin);

			IClientPlugin clientPlugin = loadClientPlugin(plugin.instanceClass);

			checkPluginForConvertersAndValidators(clientPlugin);
		}
		catch (Exception e)
		{
			Debug.error(e);
			throw new PluginException(e);
		}
	}
}
