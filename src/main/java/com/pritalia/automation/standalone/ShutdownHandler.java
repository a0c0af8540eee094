/*
 * Supplies the web client sessions of the standalone client: each new session is a
 * WebClientSession made from the request alone.
 */
package com.pritalia.automation.standalone;

import com.pritalia.j2db.server.headlessclient.WebClientSession;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;

import org.apache.wicket.Request;
import org.apache.wicket.Response;
import org.apache.wicket.Session;

/**
 * Web client session factory of the standalone client.
 */
public class ShutdownHandler implements IWebClientSessionFactory
{
	private final StandaloneClient client;

	public ShutdownHandler(StandaloneClient client)
	{
		this.client = client;
	}

	/**
	 * Called for each new session; the response is not passed on to the session.
	 */
	public Session newSession(Request request, Response response)
	{
		return new WebClientSession(request);
	}
}
