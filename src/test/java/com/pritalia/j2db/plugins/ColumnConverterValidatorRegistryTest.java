/*
 * Checks that one object implementing IClientPlugin, IColumnConverter and IColumnValidator is
 * registered in both the converter registry and the validator registry under its plugin name.
 * Before the extension is added, no converter of that name exists. Afterwards, the same instance
 * comes back from the converter lookup, the converter map and the validator lookup.
 */
package com.pritalia.j2db.plugins;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.pritalia.j2db.dataprocessing.IColumnConverter;
import com.pritalia.j2db.dataprocessing.IColumnValidator;
import com.pritalia.j2db.preference.PreferencePanel;
import com.pritalia.j2db.scripting.IScriptObject;
import com.pritalia.j2db.server.main.ClientPluginManager;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.Icon;

import org.junit.Test;

/**
 * A client plugin that is also a column converter and validator lands in the registries that IPluginManagerInternal hands out.
 */
public class ColumnConverterValidatorRegistryTest
{
	public static class ConvertingPlugin implements IClientPlugin, IColumnConverter, IColumnValidator
	{
		public void load()
		{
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
			// This name is the key under which both registries must return the plugin.
			return "p006_upper";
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
	public void clientPluginIsRegisteredAsConverterAndValidator() throws Exception
	{
		IPluginManagerInternal pluginManager = new ClientPluginManager(getClass().getClassLoader());
		// Precondition: the name is unknown before the extension is added, so the later lookups
		// prove the add registered it.
		assertNull(pluginManager.getColumnConverterManager().getConverter("p006_upper"));

		((ClientPluginManager)pluginManager).addClientExtension(ConvertingPlugin.class.getName(), new File(".").toURI().toURL(), null);

		IColumnConverter converter = pluginManager.getColumnConverterManager().getConverter("p006_upper");
		// The registered converter is an instance created from the plugin class itself.
		assertSame(ConvertingPlugin.class, converter.getClass());
		// The validator registry returns that very same instance, not a second one.
		assertSame(converter, pluginManager.getColumnValidatorManager().getValidator("p006_upper"));
		// The converter map holds that instance too.
		assertSame(converter, pluginManager.getColumnConverterManager().getConverters().get("p006_upper"));
	}
}
