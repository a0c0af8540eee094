package com.pritalia.j2db.persistence;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gives the i18n files of an i18n table to an export.
 */
public interface IXMLExportI18NHelper
{
	/**
	 * @return the names of the i18n files of the table, null when there are none
	 */
	public String[] getI18NFileNames(String serverName, String tableName);

	public void writeI18NFileContent(String i18nFileName, OutputStream out) throws IOException;
}
