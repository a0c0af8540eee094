/*
 * Replaces a disabled or invalid server with one built from the new configuration, and leaves an
 * enabled, valid server untouched. If the replacement starts in a different state than the deleted
 * server, the new server fires a state-change event from the old state to its own.
 */
package com.pritalia.j2db.server.delegate;

import com.pritalia.j2db.persistence.IServerConfigListener;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.server.persist.DatabaseServer;

public class ServerConfigChangeListener implements IServerConfigListener
{
	private final IServerManagerInternal serverManager;

	public ServerConfigChangeListener(IServerManagerInternal serverManager)
	{
		this.serverManager = serverManager;
	}

	public void serverConfigurationChanged(ServerConfig old_server_config, ServerConfig new_server_config)
	{
		// Stays -1 when no server was deleted, including when there is no old configuration, and
		// that suppresses the event below.
		int old_server_state = -1;
		if (old_server_config != null)
		{
			DatabaseServer server = (DatabaseServer)serverManager.getServer(old_server_config.getServerName(), false, false);
			// When no server matches the old configuration, the listener returns without applying
			// the new configuration either.
			if (server == null)
			{
				return;
			}
			if (!server.getConfig().isEnabled() || !server.isValid())
			{
				old_server_state = server.getState();
				serverManager.deleteServer(old_server_config);
			}
			else
			{
				// do nothing when using an active connected server
				return;
			}
		}

		IServerInternal new_server = null;
		if (new_server_config != null)
		{
			new_server = (IServerInternal)serverManager.createServer(new_server_config);
		}

		if (old_server_state != -1 && new_server != null && old_server_state != new_server.getState())
		{
			new_server.fireStateChanged(old_server_state, new_server.getState());
		}
	}
}
