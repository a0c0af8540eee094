package com.pritalia.j2db;

import com.pritalia.j2db.persistence.IActiveSolutionHandler;
import com.pritalia.j2db.server.shared.IApplicationServer;

/**
 * Solution handler of a client that runs in the same process as the application server.
 */
public class LocalActiveSolutionHandler implements IActiveSolutionHandler
{
	protected final IApplicationServer applicationServer;
	protected final IApplication application;

	public LocalActiveSolutionHandler(IApplicationServer applicationServer, IApplication application)
	{
		this.applicationServer = applicationServer;
		this.application = application;
	}
}
