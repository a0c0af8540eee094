/*
 * Listens for server enable changes and passes each enable to the ApplicationServer. A disable is
 * ignored, and a RemoteException from enableServer is logged instead of reaching the code that
 * fired the event.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerEnableListener;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;

class ServerEnableHandler implements IServerEnableListener
{
	final ApplicationServer ApplicationServer;

	ServerEnableHandler(ApplicationServer ApplicationServer)
	{
		this.ApplicationServer = ApplicationServer;
	}

	@Override
	public void serverEnabled(IServer server, boolean enable)
	{
		try
		{
			if (enable)
			{
				ApplicationServer.enableServer(server);
			}
		}
		catch (RemoteException e)
		{
			Debug.error(e);
		}
	}
}
