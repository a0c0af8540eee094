package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IClient;

/**
 * A client as the server keeps it.
 */
public interface IClientInternal extends IClient
{
	public ClientInfo getClientInfo();
}
