package com.pritalia.j2db;

import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.server.main.ClientRepositoryFilter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

import java.rmi.RemoteException;

/**
 * The server's repository as a client holds it: every call goes to the repository it wraps (see ClientRepositoryFilter). It is the repository
 * of the solutions the client opens, through which their forms reach their tables; a failed remote call is a RepositoryException.
 */
public class ClientRepository extends ClientRepositoryFilter implements IRepository
{
	public ClientRepository(IRemoteRepository delegate)
	{
		super(delegate);
	}

	private interface RemoteCall<T>
	{
		T call() throws RemoteException, RepositoryException;
	}

	private static <T> T remote(RemoteCall<T> call) throws RepositoryException
	{
		try
		{
			return call.call();
		}
		catch (RemoteException e)
		{
			throw new RepositoryException(e);
		}
	}

	/**
	 * A data server as the server exports it. The filter checks the name where the server runs in this process; a client of a server elsewhere
	 * holds the repository that the server filters.
	 */
	@Override
	public IServer getServer(String name) throws RepositoryException
	{
		return remote(() -> ApplicationServerRegistry.exists() ? super.getServer(name) : getDelegate().getServer(name));
	}

	@Override
	public IRootObject getActiveRootObject(int rootObjectId) throws RepositoryException
	{
		return remote(() -> super.getActiveRootObject(rootObjectId));
	}

	@Override
	public IRootObject getActiveRootObject(String name, int objectTypeId) throws RepositoryException
	{
		return remote(() -> super.getActiveRootObject(name, objectTypeId));
	}

	@Override
	public RootObjectMetaData getRootObjectMetaData(int rootObjectId) throws RepositoryException
	{
		return remote(() -> super.getRootObjectMetaData(rootObjectId));
	}

	@Override
	public RootObjectMetaData getRootObjectMetaData(String name, int objectTypeId) throws RepositoryException
	{
		return remote(() -> super.getRootObjectMetaData(name, objectTypeId));
	}

	@Override
	public RootObjectMetaData[] getRootObjectMetaDatasForType(int objectTypeId) throws RepositoryException
	{
		return remote(() -> super.getRootObjectMetaDatasForType(objectTypeId));
	}
}
