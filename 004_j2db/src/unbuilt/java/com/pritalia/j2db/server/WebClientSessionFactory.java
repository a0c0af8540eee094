/*
 * Session factory whose sessions are WebClientSession objects built from the request alone.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.server.headlessclient.WebClientSession;

import org.apache.wicket.Request;
import org.apache.wicket.Response;
import org.apache.wicket.Session;

class WebClientSessionFactory implements IWebClientSessionFactory
{
	public WebClientSession createClientSession(Request request, Response response)
	{
		return new WebClientSession(request);
	}

	/**
	 * Delegates to createClientSession, so both methods yield a new WebClientSession; the response
	 * is not used.
	 */
	public Session newSession(Request request, Response response)
	{
		return createClientSession(request, response);
	}
}
