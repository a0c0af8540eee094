/*
 * Extends the client filter with team-repository operations on an ITeamRepository delegate. It
 * inherits the server-name checks and the active-object authenticator filtering. getRootObject
 * handles solutions, type id 43, by loading each of their media and making its blob permanent
 * before returning the object. updateDataModel checks access for the server name before
 * forwarding. The remaining methods forward unchanged.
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

public class TeamRepositoryFilter extends ClientRepositoryFilter implements ITeamRepository
{

	/**
	 * Only an ITeamRepository is accepted, so the cast in getDelegate always holds.
	 */
	public TeamRepositoryFilter(ITeamRepository delegate)
	{
		super(delegate);
	}

	@Override
	public ITeamRepository getDelegate()
	{
		// Narrows the inherited delegate so team methods can be called without a cast at each call
		// site.
		return (ITeamRepository)super.getDelegate();
	}

	public IRootObject getRootObject(String name, int type_id, int repositoryVersion) throws RepositoryException, RemoteException
	{
		int[] filterState = ApplicationServer.getStateFlags();
		IRootObject object = getDelegate().getRootObject(name, type_id, repositoryVersion);
		try
		{
			// 43 is the solution type id
			if (object != null && object.getTypeID() == 43)
			{
				Iterator<Media> it = ((Solution)object).getMedias(false);
				// load all medias and make their blobs permanent; with a state set, the first media is taken before any hasNext check
				for (boolean first = filterState != null; first || (it.hasNext()); first = false)
				{
					Media media = it.next();
					// The return value is discarded. The call is made for its effect, ahead of
					// makeBlobPermanent.
					media.getMediaData();
					media.makeBlobPermanent();
				}
			}
		}
		catch (RepositoryException e)
		{
			// Rethrown unchanged, so the catch does not alter what the caller receives.
			throw e;
		}

		return object;
	}


	public void updateTeamRootObject(IRootObject object) throws RepositoryException, RemoteException
	{
		getDelegate().updateTeamRootObject(object);
	}

	public UUID getRepositoryUUID() throws RepositoryException, RemoteException
	{
		return getDelegate().getRepositoryUUID();
	}

	public int getRepositoryVersion() throws RemoteException
	{
		return getDelegate().getRepositoryVersion();
	}

	public void updateDataModel(String serverName, String tableName, Table metaData) throws RepositoryException, RemoteException
	{
		// This is the same check as in getServer, applied before the delegate's data model is
		// changed.
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		getDelegate().updateDataModel(serverName, tableName, metaData);
	}

	public void deleteStringResource(String key, int checksum) throws RepositoryException, RemoteException
	{
		getDelegate().deleteStringResource(key, checksum);
	}

	public Date[] getRootObjectReleaseDates(int rootObjectId) throws RemoteException, RepositoryException
	{
		return getDelegate().getRootObjectReleaseDates(rootObjectId);
	}

	public String[] getI18NDatasources() throws RemoteException, RepositoryException
	{
		return getDelegate().getI18NDatasources();
	}

}
