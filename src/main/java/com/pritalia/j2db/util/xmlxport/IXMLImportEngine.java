package com.pritalia.j2db.util.xmlxport;

import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;

/**
 * Reads an export file and hands its content to an import handler.
 */
public interface IXMLImportEngine
{
	VersionInfo getVersionInfo();

	/**
	 * @param isImport true for an import of the root objects as they are in the file (see the implementations)
	 * @return the imported root objects
	 */
	IRootObject[] importFromJarFile(IXMLImportHandlerVersions11AndHigher importHandler, boolean isImport) throws RepositoryException;
}
