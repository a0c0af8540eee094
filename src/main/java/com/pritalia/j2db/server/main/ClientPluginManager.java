/*
 * Registers a client plugin at runtime from a plugin jar and optional support jars, then loads and
 * instantiates its class. Every jar is added to the shared plugin class loader and recorded in the
 * inherited extension lists before the class is looked up, and the new plugin is then checked for
 * converters and validators.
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
import java.util.List;

public class ClientPluginManager extends PluginManager
{
	public ClientPluginManager(ClassLoader parent)
	{
		super(parent);
	}

	public ClientPluginManager(List<ExtensionResource> extensions, List<ExtensionResource> supportLibs, ClassLoader parent)
	{
		super(extensions, supportLibs, parent);
	}

	public void addClientExtension(String classname, URL clientPluginUrl, URL[] supportsUrls) throws PluginException
	{
		try
		{
			// One timestamp is taken so the plugin resource and all of its support libraries carry
			// the same value.
			long date = System.currentTimeMillis();
			ExtensionResource pluginRes = new ExtensionResource(clientPluginUrl, date);
			_pluginsClassLoader.addURL(pluginRes.jarUrl);
			pluginExtensions.add(pluginRes);
			List<ExtensionResource> libs = new ArrayList<ExtensionResource>();
			if (supportsUrls != null)
			{
				for (URL supportLibUrl : supportsUrls)
				{
					ExtensionResource supportRes = new ExtensionResource(supportLibUrl, date);
					_pluginsClassLoader.addURL(supportRes.jarUrl);
					supportLibExtensions.add(supportRes);
					libs.add(supportRes);
				}
			}
			pluginRes.libs = libs;
			// Loading happens only after every jar URL is on the class loader, so the plugin class
			// can resolve types from its support libraries.
			Class< ? > clazz = _pluginsClassLoader.loadClass(classname);

			Extension clientExtension = new Extension(pluginRes, clazz, IClientPlugin.class);
			clientPluginExtensions.add(clientExtension);
			IClientPlugin plugin = loadClientPlugin(clientExtension.instanceClass);
			checkPluginForConvertersAndValidators(plugin);
		}
		catch (Exception ex)
		{
			// Any failure, including an unknown class name or a failing plugin instance, is logged
			// and rethrown as a PluginException.
			Debug.error(ex);
			throw new PluginException(ex);
		}
	}
}
