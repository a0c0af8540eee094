/*
 * Wraps an ITeamRepository behind ClientRepositoryFilter and forwards most calls to it unchanged.
 * Two calls add work: getRootObject loads and keeps the media data of a returned solution before
 * handing it back, and updateDataModel runs the registry's client repository access check for the
 * server name before delegating.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.UUID;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;

public class TeamRepositoryDelegate extends ClientRepositoryFilter implements ITeamRepository
{
	/**
	 * The delegate given here is what getDelegate later casts back to ITeamRepository.
	 */
	public TeamRepositoryDelegate(ITeamRepository delegate)
	{
		super(delegate);
	}

	@Override
	public ITeamRepository getDelegate()
	{
		return (ITeamRepository)super.getDelegate();
	}

	/**
	 * Null results and non-solution root objects pass through untouched; for a solution every
	 * media entry is touched so its data and blob exist before the object leaves this method.
	 */
	@Override
	public IRootObject getRootObject(String name, int objectTypeID, int checkAuthenticatoin) throws RepositoryException, RemoteException
	{
		IRootObject ro = getDelegate().getRootObject(name, objectTypeID, checkAuthenticatoin);
		// 43 is the solutions root object type
		if (ro != null && ro.getTypeID() == 43)
		{
			// first load all media data of solution media.
			for (Iterator it = ((Solution)ro).getMedias(false); it.hasNext();)
			{
				Media media = (Media)it.next();
				// get mediadata and trigger generation of Blob!
				media.getMediaData();
				media.makeBlobPermanent();
			}
		}
		return ro;
	}

	/*
	 * @see com.pritalia.j2db.persistence.ITeamRepository#updateTeamRootObject(com.pritalia.j2db.persistence.IRootObject)
	 */
	@Override
	public void updateTeamRootObject(IRootObject object) throws RepositoryException, RemoteException
	{
		getDelegate().updateTeamRootObject(object);
	}

	/*
	 * @see com.pritalia.j2db.persistence.ITeamRepository#getRepositoryUUID()
	 */
	@Override
	public UUID getRepositoryUUID() throws RepositoryException, RemoteException
	{
		return getDelegate().getRepositoryUUID();
	}

	/*
	 * @see com.pritalia.j2db.persistence.ITeamRepository#getRepositoryVersion()
	 */
	@Override
	public int getRepositoryVersion() throws RemoteException
	{
		return getDelegate().getRepositoryVersion();
	}

	@Override
	public void updateDataModel(String server_name, String table_name, Table tableNodeObject) throws RepositoryException, RemoteException
	{
		// Runs before the delegate call, so an exception from the access check stops the data
		// model update from reaching the delegate.
		ApplicationServerRegistry.get().checkClientRepositoryAccess(server_name);
		getDelegate().updateDataModel(server_name, table_name, tableNodeObject);
	}

	@Override
	public void deleteStringResource(String stringPrefix, int type) throws RepositoryException, RemoteException
	{
		getDelegate().deleteStringResource(stringPrefix, type);
	}

	@Override
	public Date[] getRootObjectReleaseDates(int objectTypeID) throws RemoteException, RepositoryException
	{
		return getDelegate().getRootObjectReleaseDates(objectTypeID);
	}

	@Override
	public String[] getI18NDatasources() throws RemoteException, RepositoryException
	{
		return getDelegate().getI18NDatasources();
	}
}
