/*
 * Declares the remote calls a client can make on the application server before it has a per-client
 * access object: reading solution definitions and login solutions, logging in, and obtaining a
 * client id. The calls that take a client id (getRemoteService, getApplicationServerAccess) lead
 * to the per-client services. Every method can fail with RemoteException; the ones that read the
 * repository or log in can also throw RepositoryException.
 */
package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The application server entry point clients look up in the RMI registry.
 */
public interface IApplicationServer extends Remote
{
	public IClientHost getClientHost() throws RemoteException;

	/**
	 * Returns one timestamp for each given element id.
	 */
	public long[] getActiveRootObjectsLastModified(int[] elementIds) throws RemoteException, RepositoryException;

	public SolutionMetaData getSolutionDefinition(String solutionName, int solutionType) throws RemoteException, RepositoryException;

	public SolutionMetaData[] getSolutionDefinitions(int type) throws RemoteException, RepositoryException;

	/**
	 * Returns the login solution definitions that go with the given solution's metadata.
	 */
	public SolutionMetaData[] getLoginSolutionDefinitions(SolutionMetaData solutionMetaData) throws RemoteException, RepositoryException;

	public Solution getLoginSolution(SolutionMetaData solutionMetaData, SolutionMetaData activeSolutionMetaData) throws RemoteException, RepositoryException;

	public String getClientID(String username, String password) throws RemoteException;

	public ClientLogin login(Credentials credentials) throws RemoteException, RepositoryException;

	/**
	 * Looks up a remote service by name for the given client id.
	 */
	public Remote getRemoteService(String clientID, String serviceName) throws RemoteException;

	public IApplicationServerAccess getApplicationServerAccess(String clientId) throws RemoteException;
}
