/*
 * Forwards a console message to the first active debug client. This happens only when an
 * application server exists, was started in developer mode and has a debug client handler;
 * otherwise the message is dropped.
 */
package com.pritalia.j2db.server.util;

import com.pritalia.j2db.IDebugClient;
import com.pritalia.j2db.log4j.logging.IDebuggerConsole;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;

import java.util.List;

public class DebugConsoleAppender implements IDebuggerConsole
{

	@Override
	public void reportToDebugger(String message, boolean showDialog)
	{
		if (ApplicationServerRegistry.exists())
		{
			IApplicationServerSingleton as_singleton = ApplicationServerRegistry.get();
			if (as_singleton != null && as_singleton.isDeveloperStartup() && as_singleton.getDebugClientHandler() != null)
			{
				List debugClients = as_singleton.getDebugClientHandler().getActiveDebugClients();
				// An empty client list drops the message silently.
				if (debugClients.size() > 0)
				{
					// just take only first one
					IDebugClient cl = (IDebugClient)debugClients.get(0);
					cl.reportToDebugger(message, showDialog);
				}
			}
		}

	}

}
