/*
 * Plugin access on a client, adding that client's ID.
 */
package com.pritalia.j2db.plugins;

public interface IClientPluginAccess extends IPluginAccess
{
	String getClientID();
}
