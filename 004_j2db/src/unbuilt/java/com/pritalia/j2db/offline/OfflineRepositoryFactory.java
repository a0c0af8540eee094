/*
 * Supplies the remote repository from the server manager's repository server, creating the
 * repository tables when the lookup fails with repository error code 204 or 205. Any other
 * failure, or a failure while creating the tables, is rethrown as an unchecked RuntimeException
 * that carries the cause.
 */
package com.pritalia.j2db.offline;

import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Settings;

class OfflineRepositoryFactory implements IRepositoryFactory
{
	private final static String[] errorMessages = { "", "" };

	public IRemoteRepository getRemoteRepository(IServerManagerInternal sm, Settings props)
	{
		try
		{
			return (IRemoteRepository)((IServerInternal)sm.getRepositoryServer()).getRepository();
		}
		catch (Exception e)
		{
			// The instanceof test is evaluated first, so the cast is only reached for
			// RepositoryException instances; for example, code 205 sets legacyNotFound and takes
			// the table-creation path.
			boolean notFound = e instanceof RepositoryException && ((PritaliaException)e).getErrorCode() == 204;
			boolean legacyNotFound = e instanceof RepositoryException && ((PritaliaException)e).getErrorCode() == 205;

			if (notFound || legacyNotFound)
			{
				// repository tables are missing, create them
				try
				{
					return (IRemoteRepository)((IServerInternal)sm.getRepositoryServer()).createRepositoryTables();
				}
				catch (Exception ex)
				{
					throw new RuntimeException(errorMessages[1], ex);
				}
			}
			else
			{
				throw new RuntimeException(errorMessages[0], e);
			}
		}
	}

	public IDeveloperRepository getDeveloperRepository(IServerManagerInternal sm, Settings props)
	{
		return null;
	}
}
