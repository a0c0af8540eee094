package com.pritalia.j2db.server.headlessclient;

import org.apache.wicket.Request;
import org.apache.wicket.protocol.http.WebSession;

/**
 * The session of a web client.
 */
public class WebClientSession extends WebSession
{
	public WebClientSession(Request request)
	{
		super(request);
	}
}
