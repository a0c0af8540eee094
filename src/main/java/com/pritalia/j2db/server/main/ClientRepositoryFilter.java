/*
 * Wraps another IRemoteRepository and forwards each call to it, adding restrictions for client
 * callers. Server-name lists are passed through the ApplicationServerRegistry so that names it
 * disallows are dropped. Single-server lookups are checked by the registry before the delegate is
 * asked. Active root objects that are authenticator solutions come back as null. All other methods
 * return the delegate's result unchanged. The only state is the wrapped repository, fixed at
 * construction.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.RootObjectReference;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.IDelegate;
import com.pritalia.j2db.util.UUID;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Client repository filter, for use on the server.
 * Hides auth solutions from clients and enforces some client restrictions on client-to-server repository access.
 */
public class ClientRepositoryFilter implements IRemoteRepository, IDelegate<IRemoteRepository>
{
	/**
	 * Target of every forwarded call; getDelegate hands it out, so code holding the delegate
	 * bypasses all filtering here.
	 */
	private final IRemoteRepository delegate;

	public ClientRepositoryFilter(IRemoteRepository delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Generic so callers get back their own static type. A null input passes straight through,
	 * because instanceof is false for null. Only a Solution whose metadata type is AUTHENTICATOR
	 * is replaced by null.
	 */
	private static <T> T filterAuthenticator(T o)
	{
		// don't let clients use auth solutions
		if (o instanceof Solution && ((Solution)o).getSolutionMetaData().getSolutionType() == SolutionMetaData.AUTHENTICATOR)
		{
			return null;
		}
		return o;
	}

	/**
	 * Keeps the original order and drops any name the registry rejects, asking the registry once
	 * per element. A null array gives null and an empty array gives an empty one; for
	 * ["a","b","c"] with only "b" disallowed the result is ["a","c"].
	 */
	private static String[] filterServerNames(String[] l)
	{
		if (l == null) return null;
		List<String> filtered = new ArrayList<String>(l.length);
		for (String s : l)
		{
			if (ApplicationServerRegistry.get().isClientRepositoryAccessAllowed(s))
			{
				filtered.add(s);
			}
		}
		return filtered.toArray(new String[filtered.size()]);
	}


	@Override
	public IRemoteRepository getDelegate()
	{
		return delegate;
	}

	@Override
	public String[] getServerNames(boolean onlyImportHooks) throws RemoteException, RepositoryException
	{
		return filterServerNames(delegate.getServerNames(onlyImportHooks));
	}

	@Override
	public IServer getServer(String servername) throws RemoteException, RepositoryException
	{
		// The check comes first, so the delegate is only reached if it returns normally.
		ApplicationServerRegistry.get().checkClientRepositoryAccess(servername);
		return delegate.getServer(servername);
	}

	@Override
	public String[] getDuplicateServerNames(String name) throws RemoteException, RepositoryException
	{
		// Both the queried name and every returned name are checked, because the duplicates found
		// may include servers the client may not use.
		ApplicationServerRegistry.get().checkClientRepositoryAccess(name);
		return filterServerNames(delegate.getDuplicateServerNames(name));
	}

	@Override
	public Map<String, IServer> getServerProxies(RootObjectMetaData[] serverMetaDatas) throws RemoteException, RepositoryException
	{
		return delegate.getServerProxies(serverMetaDatas);
	}

	@Override
	public RootObjectMetaData getRootObjectMetaData(int elementId) throws RemoteException, RepositoryException
	{
		// Metadata lookups are forwarded unfiltered; only getActiveRootObject hides authenticator
		// solutions.
		return delegate.getRootObjectMetaData(elementId);
	}

	@Override
	public RootObjectMetaData getRootObjectMetaData(UUID elementUuid) throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaData(elementUuid);
	}

	@Override
	public RootObjectMetaData getRootObjectMetaData(String name, int type) throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaData(name, type);
	}

	@Override
	public RootObjectMetaData[] getRootObjectMetaDatas() throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaDatas();
	}

	@Override
	public RootObjectMetaData[] getRootObjectMetaDatasForType(int objectTypeId) throws RemoteException, RepositoryException
	{
		return delegate.getRootObjectMetaDatasForType(objectTypeId);
	}

	@Override
	public IRootObject getActiveRootObject(int elementId) throws RemoteException, RepositoryException
	{
		// May return null even when the delegate found the object, so callers must handle null
		// here.
		return filterAuthenticator(delegate.getActiveRootObject(elementId));
	}

	@Override
	public IRootObject getActiveRootObject(String name, int typeId) throws RemoteException, RepositoryException
	{
		return filterAuthenticator(delegate.getActiveRootObject(name, typeId));
	}

	@Override
	public long[] getActiveRootObjectsLastModified(int[] roids) throws RemoteException, RepositoryException
	{
		return delegate.getActiveRootObjectsLastModified(roids);
	}

	@Override
	public byte[] getMediaBlob(int id) throws RemoteException, RepositoryException
	{
		return delegate.getMediaBlob(id);
	}

	@Override
	public List<RootObjectReference> getActiveSolutionModuleMetaDatas(int rootObjectId) throws RemoteException, RepositoryException
	{
		// Module references are passed through without authenticator filtering.
		return delegate.getActiveSolutionModuleMetaDatas(rootObjectId);
	}

}
