/*
 * Writes a solution export. Both methods take the same options: one names a target file and the
 * other an open stream.
 */
package com.pritalia.j2db.util.xmlxport;

import java.io.File;
import java.io.OutputStream;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;

/**
 * Exports a solution (with its modules, data model, data, i18n and security data as asked) to an export file.
 */
public interface IXMLExporter
{
	void exportSolutionToFile(Solution source, File file, String exportFormat, int exportVersion, boolean includeMetaData, boolean includeData,
		int rowCount, boolean includeI18nData, boolean includeSecurityData, boolean includeModules, boolean exportAllTables,
		ITableDefinitionsManager tableDefinitionsManager, IMetadataDefManager metadataDefinitionsManager, boolean displayInfo) throws RepositoryException;

	/**
	 * Because it takes an OutputStream, this variant writes wherever the caller points it, such as
	 * memory or a network response. The signature does not fix who closes the stream.
	 */
	void writeSolution(Solution source, OutputStream output, String exportFormat, int exportVersion, boolean includeMetaData, boolean includeData,
		int rowCount, boolean includeI18nData, boolean includeSecurityData, boolean includeModules, boolean exportAllTables,
		ITableDefinitionsManager tableDefinitionsManager, IMetadataDefManager metadataDefinitionsManager, boolean displayInfo) throws RepositoryException;
}
