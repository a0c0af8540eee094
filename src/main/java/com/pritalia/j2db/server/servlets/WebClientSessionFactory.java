/*
 * Creates Wicket sessions as WebClientSession objects built from the request alone, ignoring the
 * response. newSession delegates to createClientSession, so changing that one method changes both
 * paths.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.headlessclient.WebClientSession;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;

import org.apache.wicket.Request;
import org.apache.wicket.Response;
import org.apache.wicket.Session;

class WebClientSessionFactory implements IWebClientSessionFactory
{
	public WebClientSession createClientSession(Request request, Response response)
	{
		return new WebClientSession(request);
	}

	@Override
	public Session newSession(Request request, Response response)
	{
		return createClientSession(request, response);
	}
}
