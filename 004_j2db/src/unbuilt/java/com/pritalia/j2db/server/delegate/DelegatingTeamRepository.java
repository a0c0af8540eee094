/*
 * Wraps an ITeamRepository and forwards each team-repository call unchanged to it, returning its
 * result and letting its RepositoryException or RemoteException propagate. The wrapped object is
 * stored by the DelegatingRepository superclass and fetched back through getDelegate, which
 * narrows it to ITeamRepository for these calls.
 */
package com.pritalia.j2db.server.delegate;

import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.UUID;

import java.rmi.RemoteException;
import java.util.Date;

public class DelegatingTeamRepository extends DelegatingRepository implements ITeamRepository
{

	public DelegatingTeamRepository(ITeamRepository delegate)
	{
		super(delegate);
	}

	/**
	 * Narrows the superclass's delegate to ITeamRepository. The cast relies on the superclass
	 * returning the object passed to this class's constructor, which only accepts an
	 * ITeamRepository.
	 */
	@Override
	public ITeamRepository getDelegate()
	{
		return (ITeamRepository)super.getDelegate();
	}

	public IRootObject getRootObject(String name, int rootobject_type, int release_number) throws RepositoryException, RemoteException
	{
		return getDelegate().getRootObject(name, rootobject_type, release_number);
	}

	public void updateTeamRootObject(IRootObject o) throws RepositoryException, RemoteException
	{
		getDelegate().updateTeamRootObject(o);
	}

	public UUID getRepositoryUUID() throws RepositoryException, RemoteException
	{
		return getDelegate().getRepositoryUUID();
	}

	public int getRepositoryVersion() throws RemoteException
	{
		return getDelegate().getRepositoryVersion();
	}

	/**
	 * Passes the server name, table name and Table through as given and leaves any checking of
	 * them to the delegate.
	 */
	public void updateDataModel(String serverName, String tableName, Table table) throws RepositoryException, RemoteException
	{
		getDelegate().updateDataModel(serverName, tableName, table);
	}


	public void deleteStringResource(String groupName, int rootobject_id) throws RepositoryException, RemoteException
	{
		getDelegate().deleteStringResource(groupName, rootobject_id);
	}

	public Date[] getRootObjectReleaseDates(int id) throws RemoteException, RepositoryException
	{
		return getDelegate().getRootObjectReleaseDates(id);
	}

	public String[] getI18NDatasources() throws RemoteException, RepositoryException
	{
		return getDelegate().getI18NDatasources();
	}

}
