package com.pritalia.j2db.server.util;

import com.pritalia.j2db.server.shared.IApplicationServerAccess;

/**
 * Gives the server access object for a registered client.
 */
public interface ApplicationServerAccessProvider
{
	/**
	 * @return the access object when the client is registered (or is the server itself), else null
	 */
	IApplicationServerAccess getApplicationServerAccess(String clientId);
}
