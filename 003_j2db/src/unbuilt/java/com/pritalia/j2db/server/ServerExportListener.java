/*
 * Exports a reported database server through the application server only when the caller asks for
 * export on creation. A RemoteException is logged, not thrown.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerExportHandler;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;

class ServerExportListener implements IServerExportHandler
{
	final ApplicationServer server;

	ServerExportListener(ApplicationServer server)
	{
		this.server = server;
	}

	public void exportServerIfRequested(IServer server2, boolean exportOnCreation)
	{
		try
		{
			if (exportOnCreation)
			{
				server.exportObject(server2);
			}
		}
		catch (RemoteException e)
		{
			Debug.error(e);
		}
	}
}
