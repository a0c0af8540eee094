/*
 * Carries a client id, authenticator type, method and jscredentials string, all final and set once
 * by the constructor. Being Serializable, the whole object can go through Java serialization, and
 * any value may be null since none is checked.
 */
package com.pritalia.j2db;

import java.io.Serializable;

public class Credentials implements Serializable
{
	private final String clientId;
	private final String authenticatorType;
	private final String method;
	private final String jscredentials;

	public Credentials(String clientId, String authenticatorType, String method, String jscredentials)
	{
		this.clientId = clientId;
		this.authenticatorType = authenticatorType;
		this.method = method;
		this.jscredentials = jscredentials;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getAuthenticatorType()
	{
		return authenticatorType;
	}

	public String getMethod()
	{
		return method;
	}

	public String getJscredentials()
	{
		return jscredentials;
	}
}
