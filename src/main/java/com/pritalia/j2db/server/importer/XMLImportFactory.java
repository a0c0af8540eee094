package com.pritalia.j2db.server.importer;

import java.io.File;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.IBatchManager;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

/**
 * Creates the engine that reads an export file and the handler that stores its content.
 * No engine or handler is built yet (the jar import engines of the parts do not compile: their entry readers are missing),
 * so both refuse with a RepositoryException.
 */
public class XMLImportFactory
{
	private XMLImportFactory()
	{
	}

	public static IXMLImportEngine getXMLImportEngine(File file, AbstractRepository repository, IDataServer dataServer, String clientID,
		IXMLImportUserChannel userChannel) throws RepositoryException
	{
		throw new RepositoryException("No import engine available in this build, can not import " + file);
	}

	public static IXMLImportHandlerVersions11AndHigher getXMLInMemoryImportHandler(VersionInfo importingVersion, IDataServer dataServer, String clientID,
		IXMLImportUserChannel userChannel, AbstractRepository repository, IBatchManager batchManager) throws RepositoryException
	{
		throw new RepositoryException("No import handler available in this build for export version " + importingVersion);
	}
}
