/*
 * Session client for headless use that keeps the login task that created it and supplies a
 * HeadlessUserClient as its user client.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.headlessclient.SessionClient;

import javax.servlet.ServletRequest;

class HeadlessSessionClient extends SessionClient
{
	final ClientLoginTask server;

	HeadlessSessionClient(ClientLoginTask server, ServletRequest request, String ds, String clientId, String username, Object[] solutionArgs,
		String directLink)
		throws Exception
	{
		super(request, ds, clientId, username, solutionArgs, directLink);
		this.server = server;
	}

	@Override
	protected int getSolutionTypeFilter()
	{
		return 32;
	}

	/**
	 * The new user client is given this session client.
	 */
	protected void createUserClient()
	{
		userClient = new HeadlessUserClient(this);
	}

}
