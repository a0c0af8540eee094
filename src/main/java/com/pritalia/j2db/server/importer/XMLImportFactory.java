package com.pritalia.j2db.server.importer;

import java.io.File;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.IBatchManager;
import com.pritalia.j2db.server.xmlimport.RepositoryImportHandler;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

/**
 * Creates the engine that reads an export file and the handler that stores its content.
 * The handler is the repository import handler of the server. The engine needs the version info of the file, read from the
 * file's version entry; the name of that entry is a hidden string that is gone, so an import of a file refuses with a
 * RepositoryException.
 */
public class XMLImportFactory
{
	private XMLImportFactory()
	{
	}

	public static IXMLImportEngine getXMLImportEngine(File file, AbstractRepository repository, IDataServer dataServer, String clientID,
		IXMLImportUserChannel userChannel) throws RepositoryException
	{
		throw new RepositoryException("The version entry of an export file can not be named in this build (hidden string), can not import " + file);
	}

	public static IXMLImportHandlerVersions11AndHigher getXMLInMemoryImportHandler(VersionInfo importingVersion, IDataServer dataServer, String clientID,
		IXMLImportUserChannel userChannel, AbstractRepository repository, IBatchManager batchManager) throws RepositoryException
	{
		return new RepositoryImportHandler(importingVersion, dataServer, clientID, userChannel, repository);
	}
}
