package com.pritalia.j2db.server.headlessclient;

import org.apache.wicket.Request;

/**
 * The session of a web client.
 */
public class WebClientSession extends PritaliaWebSession
{
	public WebClientSession(Request request)
	{
		super(request);
	}
}
