/*
 * Wicket session factory that builds a WebClientSession from the request and ignores the response.
 * newSession delegates to createSession, so both return the same kind of session.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.headlessclient.WebClientSession;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;

import org.apache.wicket.Request;
import org.apache.wicket.Response;
import org.apache.wicket.Session;

class WebClientSessionFactory implements IWebClientSessionFactory
{
	public WebClientSession createSession(Request request, Response response)
	{
		return new WebClientSession(request);
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IWebClientSessionFactory#newSession(org.apache.wicket.Request, org.apache.wicket.Response)
	 */
	@Override
	public Session newSession(Request request, Response response)
	{
		return createSession(request, response);
	}
}
