package com.pritalia.j2db.util.xmlxport;

import java.util.List;

import com.pritalia.j2db.persistence.InfoChannel;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.PritaliaException;

/**
 * What an export asks of the one who started it, and where it reports to.
 */
public interface IXMLExportUserChannel extends InfoChannel
{
	/**
	 * @return the password to encrypt the export with, null for none
	 */
	String getProtectionPassword();

	/**
	 * @param moduleIds the ids of the modules of the exported solution
	 * @return the ids of the modules to include
	 */
	List<String> getModuleIncludeList(List<String> moduleIds);

	boolean getExportAllTablesFromReferencedServers();

	/**
	 * @return the meta data of the table as xml text
	 */
	String getTableMetaData(Table table) throws PritaliaException;
}
