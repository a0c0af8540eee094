/*
 * Handles a change in a database server's config. The old server is deleted only when it is
 * disabled or invalid. When the old server stays, nothing is created for the new config. When a
 * replacement is created and its state differs from the old server's, a state change is fired on
 * it.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IServerConfigListener;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.server.transaction.DatabaseServer;

public class ServerConfigChangeListener implements IServerConfigListener
{
	private final IServerManagerInternal manager;

	public ServerConfigChangeListener(IServerManagerInternal manager)
	{
		this.manager = manager;
	}

	@Override
	public void serverConfigurationChanged(ServerConfig oldCfg, ServerConfig newCfg)
	{
		// -1 means no old state was captured, so no event fires when there was no old server.
		int state = -1;
		if (oldCfg != null)
		{
			DatabaseServer oldServer = (DatabaseServer)manager.getServer(oldCfg.getServerName(), false, false);
			// If no old server is found, the else branch runs and no new server is created.
			if (oldServer != null && (!oldServer.getConfig().isEnabled() || !oldServer.isValid()))
			{
				// The state is read before deleteServer so the event can report where the old
				// server was.
				state = oldServer.getState();

				manager.deleteServer(oldCfg);
			}
			else
			{
				// the old server stays active, nothing is created for the new config
				newCfg = null;
			}
		}

		IServerInternal newServer = null;
		if (newCfg != null)
		{
			newServer = (IServerInternal)manager.createServer(newCfg);
		}

		if (state != -1 && newServer != null && state != newServer.getState())
		{
			newServer.fireStateChanged(state, newServer.getState());
		}
	}
}
