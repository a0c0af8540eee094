/*
 * Remote repository interface for team work. It adds fetching a root object at a given release and
 * updating a team root object. It also gives the repository's UUID and version, data model and
 * string resource changes, release dates and i18n data sources. Every method declares
 * RemoteException.
 */
package com.pritalia.j2db.persistence;

import java.rmi.RemoteException;
import java.util.Date;

import com.pritalia.j2db.util.UUID;

/**
 * The repository as seen by team members: releases, data model and string resources.
 */
public interface ITeamRepository extends IRemoteRepository
{
	public IRootObject getRootObject(String name, int objectTypeId, int release) throws RepositoryException, RemoteException;

	public void updateTeamRootObject(IRootObject rootObject) throws RepositoryException, RemoteException;

	public UUID getRepositoryUUID() throws RepositoryException, RemoteException;

	public int getRepositoryVersion() throws RemoteException;

	public void updateDataModel(String serverName, String tableName, Table table) throws RepositoryException, RemoteException;

	public void deleteStringResource(String name, int objectTypeId) throws RepositoryException, RemoteException;

	public Date[] getRootObjectReleaseDates(int rootObjectId) throws RemoteException, RepositoryException;

	public String[] getI18NDatasources() throws RemoteException, RepositoryException;
}
