package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.ImportTransactable;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

/**
 * Base of the import handlers: the version of the export being imported, the data server and client that store data, and
 * the channel to the user. The steps that a handler has nothing to do for are left empty here.
 */
public abstract class AbstractImportHandler
{
	protected final VersionInfo versionInfo;
	protected final IDataServer dataServer;
	protected final String clientId;
	protected final IXMLImportUserChannel userChannel;

	protected AbstractImportHandler(VersionInfo versionInfo, IDataServer dataServer, String clientId, IXMLImportUserChannel userChannel)
	{
		this.versionInfo = versionInfo;
		this.dataServer = dataServer;
		this.clientId = clientId;
		this.userChannel = userChannel;
	}

	public IXMLImportUserChannel getUserChannel()
	{
		return userChannel;
	}

	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	public void checkDatabaseInfo(ImportInfo importInfo, ImportTransactable importTransactable) throws RepositoryException
	{
	}

	public void importMetaData(ImportInfo importInfo)
	{
	}

	public void executePreImport(ImportInfo importInfo, IRootObject[] newRootObjects, ImportTransactable importTransactable) throws RepositoryException
	{
	}

	public void checkMovedObjects(ImportInfo importInfo) throws RepositoryException
	{
	}
}
