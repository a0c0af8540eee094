package com.pritalia.j2db.plugins;

import javax.swing.JMenu;

/**
 * 
 * Access for plugin to pritalia developer application
 *
 */
public interface IDeveloperPluginAccess extends IClientPluginAccess
{
	/**
	 * @return the developers plugin menu
	 */
	public JMenu getPluginsMenu();

	/**
	 * @return the Designer access
	 */
	public IDesignerAccess getDesignerAccess();

	/**
	 * Allows the plugin Manager to report an error
	 * @param message the message
	 * @param ex an Exeption object
	 */
	public void reportError(String message, Object ex);
}
