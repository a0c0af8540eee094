package com.pritalia.j2db.plugins;

import com.pritalia.j2db.persistence.Named;
import com.pritalia.j2db.preference.PreferencePanel;
import com.pritalia.j2db.scripting.IScriptObject;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * Plugin interface for client to talk to plugin, which is also able to initiate scriptable functions that will be exposed
 * 
 *
 */
public interface IClientPlugin extends IPlugin, PropertyChangeListener, Named
{
	/**
	 * When called the client plugin should attach it self to the access.
	 * @param clientAccess
	 */
	public void initialize(IClientPluginAccess clientAccess) throws PluginException;

	/**
	 * Return a possible empty array of preference panels to use in the preference window
	 */
	public PreferencePanel[] getPreferencePanels();

	/**
	 * @return name for the plugin
	 */
	public String getName();

	/**
	 * @return icon for the plugin, or null
	 */
	public Icon getImage();

	/**
	 * @return a script object with functions that are client side available
	 */
	public IScriptObject getScriptObject();
}
