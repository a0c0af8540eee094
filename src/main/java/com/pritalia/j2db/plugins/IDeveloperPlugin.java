package com.pritalia.j2db.plugins;

import com.pritalia.j2db.preference.PreferencePanel;
import com.pritalia.j2db.scripting.IScriptObject;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * 
 * Allows for hooking in the Pritalia Designer with the plugin
 * 
 * @deprecated use IClientPlugin
 *
 */
@Deprecated
public interface IDeveloperPlugin extends IPlugin, PropertyChangeListener
{
	/**
	 * When called the developer plugin should attach it self to the access.
	 * @param developerAccess
	 */
	public void initialize(IDeveloperPluginAccess developerAccess) throws PluginException;

	/**
	 * @return name for the plugin
	 */
	public String getName();

	/**
	 * @return icon for the plugin, or null
	 */
	public Icon getImage();

	/**
	 * @return a script object available for the client scripting language
	 */
	public IScriptObject getScriptObject();

	/**
	 * Return a possible empty array of preference panels to use in the preference window
	 */
	public PreferencePanel[] getPreferencePanels();
}
