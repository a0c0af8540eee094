/*
 * Listener that exports a server through the ApplicationServer when it is enabled; disable events
 * are ignored, and a RemoteException from exporting is logged, not propagated.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerEnableListener;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;

class ServerEnableExporter implements IServerEnableListener
{
	final ApplicationServer server;

	ServerEnableExporter(ApplicationServer server)
	{
		this.server = server;
	}

	public void serverEnabled(IServer serverImpl, boolean isenabled)
	{
		try
		{
			if (isenabled) server.exportObject(serverImpl);
		}
		catch (RemoteException ex)
		{
			Debug.error(ex);
		}
	}
}
