/*
 * Builds a temporary plugin jar that holds CountingPlugin's class file and a services entry naming
 * it. It hands that jar to ClientPluginManager with the test's class loader as parent. Loading
 * plugins twice must yield one plugin instance of CountingPlugin, and its load method must be
 * called exactly once.
 */
package com.pritalia.j2db.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.preference.PreferencePanel;
import com.pritalia.j2db.scripting.IScriptObject;
import com.pritalia.j2db.server.main.ClientPluginManager;
import com.pritalia.j2db.util.JarManager.ExtensionResource;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.Icon;

import org.junit.Test;

public class ClientPluginLoadingTest
{
	public static class CountingPlugin implements IClientPlugin
	{
		/**
		 * Static, so the count is shared by every instance; the test expects 1 after two
		 * loadClientPlugins calls.
		 */
		static int loads;

		public void load()
		{
			loads++;
		}

		public void unload()
		{
		}

		public Properties getProperties()
		{
			return new Properties();
		}

		public void initialize(IClientPluginAccess clientAccess)
		{
		}

		public PreferencePanel[] getPreferencePanels()
		{
			return null;
		}

		public String getName()
		{
			return "p011_counting";
		}

		public Icon getImage()
		{
			return null;
		}

		public IScriptObject getScriptObject()
		{
			return null;
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
		}
	}

	@Test
	public void serverPluginManagerLoadsClientPluginsFromPluginJars() throws Exception
	{
		// a plugin jar as the plugins folder holds it
		File jar = File.createTempFile("p011_plugin", ".jar");
		jar.deleteOnExit();
		// Uses the binary name, so the nested class becomes a path with "$" before CountingPlugin.
		String entry = CountingPlugin.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); InputStream in = getClass().getClassLoader().getResourceAsStream(entry))
		{
			out.putNextEntry(new JarEntry(entry));
			// Copies the compiled class bytes from the test class path into the jar entry.
			in.transferTo(out);
			// a nested class is named in the jar's service list
			out.putNextEntry(new JarEntry("META-INF/services/" + IClientPlugin.class.getName()));
			// The services file lists the class's binary name followed by a newline, written in
			// UTF-8.
			out.write((CountingPlugin.class.getName() + "\n").getBytes("UTF-8"));
		}
		// The resource carries the jar's URL and modification time. The test's class loader is the
		// parent, and the instanceof check below only holds if CountingPlugin resolves to the
		// class the test itself sees.
		ClientPluginManager pluginManager = new ClientPluginManager(Arrays.asList(new ExtensionResource(jar.toURI().toURL(), jar.lastModified())), null,
			getClass().getClassLoader());

		pluginManager.loadClientPlugins(null);
		// The second call must neither add another plugin nor call load again.
		pluginManager.loadClientPlugins(null);

		List plugins = pluginManager.getPlugins(IClientPlugin.class);
		assertEquals(1, plugins.size());
		assertTrue(plugins.get(0) instanceof CountingPlugin);
		assertEquals("loaded once", 1, CountingPlugin.loads);
	}
}
