/*
 * Sends import messages to the debug log instead of the servlet writer, while taking every import
 * answer and option unchanged from ServletImportUserChannel.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;

import java.io.PrintWriter;

/**
 * Import user channel that reports messages to the debug log instead of the writer.
 */
class DebugImportUserChannel extends ServletImportUserChannel
{

	/**
	 * Passes every option straight to the parent, so the writer still receives the progress output
	 * that notifyWorkDone prints.
	 */
	DebugImportUserChannel(PrintWriter writer, boolean overwriteExisting, boolean overwriteGroups, boolean mergeEnabled, boolean useLocalOnMergeConflict,
		boolean overwriteEnabled, boolean deleteEnabled, boolean allowSqlKeywords, boolean overrideSequenceTypes, boolean overrideDefaultValues,
		boolean importMetaData, boolean importSampleData, boolean importI18NPolicy, boolean insertNewI18NKeysOnly, int userImportPolicy,
		boolean addUsersToAdministratorGroup, boolean allowDataModelChange, boolean displayDataModelChange, boolean updateSequences,
		boolean skipDatabaseViewsUpdate)
	{
		super(writer, overwriteExisting, overwriteGroups, mergeEnabled, useLocalOnMergeConflict, overwriteEnabled, deleteEnabled, allowSqlKeywords,
			overrideSequenceTypes, overrideDefaultValues, importMetaData, importSampleData, importI18NPolicy, insertNewI18NKeysOnly, userImportPolicy,
			addUsersToAdministratorGroup, allowDataModelChange, displayDataModelChange, updateSequences, skipDatabaseViewsUpdate);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#info(java.lang.String, int)
	 */
	@Override
	public void info(String message, int type)
	{
		// Types 1 and 2 are logged as warnings. When ConfigServlet.flowFlag is set, they fall
		// through and are also logged as errors. Types 3 and 4 are logged as errors only, and any
		// other type is dropped.
		switch (type)
		{
			case 1 :
			case 2 :
				Debug.warn(message);
				if (!ConfigServlet.flowFlag) return;
			case 3 :
			case 4 :
				Debug.error(message);
				return;
			default :
				return;
		}
	}
}
