package com.pritalia.j2db;

import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.server.main.ClientRepositoryFilter;

/**
 * The server's repository as a client holds it: every call goes to the repository it wraps (see ClientRepositoryFilter).
 */
public class ClientRepository extends ClientRepositoryFilter
{
	public ClientRepository(IRemoteRepository delegate)
	{
		super(delegate);
	}
}
