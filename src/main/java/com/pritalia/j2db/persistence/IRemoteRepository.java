/*
 * The remote interface through which clients look up servers, root object meta data, active root
 * objects and media blobs; every method can throw RemoteException for transport failures as well
 * as RepositoryException.
 */
package com.pritalia.j2db.persistence;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import com.pritalia.j2db.util.UUID;

/**
 * The repository as seen by remote clients.
 */
public interface IRemoteRepository extends Remote
{
	public String[] getServerNames(boolean onlyImportHooks) throws RemoteException, RepositoryException;

	public IServer getServer(String name) throws RemoteException, RepositoryException;

	public String[] getDuplicateServerNames(String name) throws RemoteException, RepositoryException;

	public Map<String, IServer> getServerProxies(RootObjectMetaData[] metaDatas) throws RemoteException, RepositoryException;

	/**
	 * Root object meta data can be fetched by element id, by UUID, or by name together with object
	 * type.
	 */
	public RootObjectMetaData getRootObjectMetaData(int rootObjectId) throws RemoteException, RepositoryException;

	public RootObjectMetaData getRootObjectMetaData(UUID uuid) throws RemoteException, RepositoryException;

	public RootObjectMetaData getRootObjectMetaData(String name, int objectTypeId) throws RemoteException, RepositoryException;

	public RootObjectMetaData[] getRootObjectMetaDatas() throws RemoteException, RepositoryException;

	public RootObjectMetaData[] getRootObjectMetaDatasForType(int objectTypeId) throws RemoteException, RepositoryException;

	/**
	 * Active root objects are fetched by id, or by name together with object type, like the meta
	 * data lookups.
	 */
	public IRootObject getActiveRootObject(int rootObjectId) throws RemoteException, RepositoryException;

	public IRootObject getActiveRootObject(String name, int objectTypeId) throws RemoteException, RepositoryException;

	public long[] getActiveRootObjectsLastModified(int[] rootObjectIds) throws RemoteException, RepositoryException;

	/**
	 * Returns the raw bytes of a stored media item by its blob id.
	 */
	public byte[] getMediaBlob(int blobId) throws RemoteException, RepositoryException;

	/**
	 * @return references to the modules of the active release of the solution, the solution first
	 */
	public List<RootObjectReference> getActiveSolutionModuleMetaDatas(int rootObjectId) throws RemoteException, RepositoryException;
}
