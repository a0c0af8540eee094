package com.pritalia.j2db;

import com.pritalia.j2db.server.shared.IApplicationServer;

import java.rmi.ConnectException;

/**
 * The Swing client of a test: it finds no application server, so its start goes on without one, and it does not end
 * the test's JVM.
 */
public class ServerlessClient extends J2DBClient
{
	@Override
	protected IApplicationServer connectApplicationServer() throws Exception
	{
		throw new ConnectException("no server in this test");
	}

	@Override
	protected void exitHard(int status)
	{
	}
}
