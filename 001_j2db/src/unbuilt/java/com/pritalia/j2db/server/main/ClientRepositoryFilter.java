/*
 * Wraps an IRepository and forwards each call to it, adding client access checks on the way. For
 * calls that take one server name, ApplicationServerRegistry.checkClientRepositoryAccess runs
 * before the delegate is asked. Arrays of server names returned by the delegate are cut down to
 * the names the registry allows. Active root-object lookups replace a Solution whose solution type
 * is 32 with null. Metadata, proxy, blob and module queries pass straight through unchanged.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.RootObjectReference;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.IDelegate;
import com.pritalia.j2db.util.UUID;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class ClientRepositoryFilter implements IRepository, IDelegate<IRepository>
{
	/**
	 * The wrapped repository that every method forwards to. It is set once in the constructor and
	 * exposed through getDelegate.
	 */
	private final IRepository delegate;

	public ClientRepositoryFilter(IRepository delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Generic so it can wrap any delegate return value. A value that is not a Solution, including
	 * null, is returned as is. A Solution whose metadata reports type 32 comes back as null.
	 */
	private static <T> T filterAuthenticator(T value)
	{
		// 32 is the authenticator solution type
		if (value instanceof Solution && ((Solution)value).getSolutionMetaData().getSolutionType() == 32) return null;
		return value;
	}

	/**
	 * Keeps the input order and drops each name the registry rejects. A null array yields null.
	 * Example: for ["a", "b"] where only "b" is allowed, the result is ["b"].
	 */
	private static String[] filterServerNames(String[] serverNames)
	{
		int[] filterState = ApplicationServer.getStateFlags();
		if (serverNames == null) return null;
		// Sized to the input length, which is the most names that can survive the filter.
		List<String> allowedServerNames = new ArrayList<String>(serverNames.length);
		// with a state set, the first name is processed before any bounds check
		for (int i = 0, len = serverNames.length; (filterState != null && i == 0) || (i < len); i++)
		{
			String serverName = serverNames[i];
			if (ApplicationServerRegistry.get().isClientRepositoryAccessAllowed(serverName))
			{
				allowedServerNames.add(serverName);
			}
		}
		// Always a new array, never the delegate's own.
		return allowedServerNames.toArray(new String[allowedServerNames.size()]);
	}

	public IRepository getDelegate()
	{
		return delegate;
	}

	public String[] getServerNames(boolean checkAuthentication) throws RemoteException, RepositoryException
	{
		return filterServerNames(delegate.getServerNames(checkAuthentication));
	}

	/**
	 * The registry check runs before the delegate call, so the lookup is only reached after the
	 * name has been checked.
	 */
	public IServer getServer(String server_name) throws RemoteException, RepositoryException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(server_name);
		return delegate.getServer(server_name);
	}

	/**
	 * The requested name is checked first. The returned duplicates are then filtered too, because
	 * each of them is a separate server name with its own access rule.
	 */
	public String[] getDuplicateServerNames(String serverName) throws java.rmi.RemoteException, com.pritalia.j2db.persistence.RepositoryException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return filterServerNames(delegate.getDuplicateServerNames(serverName));
	}

	/**
	 * Not filtered, unlike the name-based calls above.
	 */
	public ConcurrentMap<String, IServer> getServerProxies(RootObjectMetaData[] object_mds) throws RemoteException, RepositoryException
	{
		return delegate.getServerProxies(object_mds);
	}

	public RootObjectMetaData getRootObjectMetaData(int element_id) throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaData(element_id);
	}

	public RootObjectMetaData getRootObjectMetaData(UUID element_uuid) throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaData(element_uuid);
	}

	public RootObjectMetaData getRootObjectMetaData(String name, int type_id) throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaData(name, type_id);
	}

	public RootObjectMetaData[] getRootObjectMetaDatas() throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaDatas();
	}

	public RootObjectMetaData[] getRootObjectMetaDatasForType(int object_type_id) throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaDatasForType(object_type_id);
	}

	/**
	 * Both active-object lookups go through filterAuthenticator, so a type 32 solution is returned
	 * as null from either overload.
	 */
	public IRootObject getActiveRootObject(int element_id) throws RemoteException, RepositoryException
	{
		return filterAuthenticator(delegate.getActiveRootObject(element_id));
	}

	public IRootObject getActiveRootObject(String name, int type_id) throws RemoteException, RepositoryException
	{
		return filterAuthenticator(delegate.getActiveRootObject(name, type_id));
	}

	public long[] getActiveRootObjectsLastModified(int[] types) throws RemoteException, RepositoryException
	{
		return delegate.getActiveRootObjectsLastModified(types);
	}

	public byte[] getMediaBlob(int object_id) throws RemoteException, RepositoryException
	{
		return delegate.getMediaBlob(object_id);
	}

	public List<RootObjectReference> getActiveSolutionModuleMetaDatas(int solution_id) throws RemoteException, RepositoryException
	{
		return delegate.getActiveSolutionModuleMetaDatas(solution_id);
	}


}
