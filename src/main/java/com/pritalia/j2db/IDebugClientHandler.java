/*
 * Creates debug session clients by authenticator and lists the active debug clients.
 */
package com.pritalia.j2db;

import java.util.List;

public interface IDebugClientHandler
{
	ISessionClient createDebugAuthenticator(String authenticatorName, String method, Object[] arguments) throws Exception;

	List< ? > getActiveDebugClients();
}
