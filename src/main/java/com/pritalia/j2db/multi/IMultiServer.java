package com.pritalia.j2db.multi;

import com.pritalia.j2db.util.UUID;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server of a multi-developer repository, looked up over RMI: developers working on the same solution register
 * with it (with the repository's multi-developer id and their release number) and leave it when they close.
 */
public interface IMultiServer extends Remote
{
	public void registerDeveloper(IMultiDeveloper developer, UUID repositoryId, int releaseNumber) throws RemoteException;

	public void deregisterDeveloper(IMultiDeveloper developer) throws RemoteException;
}
