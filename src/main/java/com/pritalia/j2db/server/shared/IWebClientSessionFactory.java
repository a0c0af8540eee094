package com.pritalia.j2db.server.shared;

import org.apache.wicket.Request;
import org.apache.wicket.Response;
import org.apache.wicket.Session;

/**
 * Creates the sessions of the web client.
 */
public interface IWebClientSessionFactory
{
	public Session newSession(Request request, Response response);
}
