/*
 * Sends the channel's messages to the Debug log instead of the HTTP writer, and keeps every answer
 * and the result tracking from ServletImportUserChannel. Only info is overridden, so the failure
 * paths still set result and notifyWorkDone still writes progress spaces to out.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;

import java.io.PrintWriter;

class LoggingServletImportUserChannel extends ServletImportUserChannel
{

	LoggingServletImportUserChannel(PrintWriter out, boolean overwriteStyles, boolean overwriteGroups, boolean mergeEnabled,
		boolean useLocalOnMergeConflict, boolean overwriteEnabled, boolean deleteEnabled, boolean allowSqlKeywords, boolean overrideSequenceTypes,
		boolean overrideDefaultValues, boolean importMetaData, boolean importSampleData, boolean importI18NPolicy, boolean insertNewI18NKeysOnly,
		int userImportPolicy, boolean addUsersToAdministratorGroup, boolean allowDataModelChange, boolean displayDataModelChange, boolean updateSequences,
		boolean skipDatabaseViewsUpdate)
	{
		super(out, overwriteStyles, overwriteGroups, mergeEnabled, useLocalOnMergeConflict, overwriteEnabled, deleteEnabled, allowSqlKeywords,
			overrideSequenceTypes, overrideDefaultValues, importMetaData, importSampleData, importI18NPolicy, insertNewI18NKeysOnly, userImportPolicy,
			addUsersToAdministratorGroup, allowDataModelChange, displayDataModelChange, updateSequences, skipDatabaseViewsUpdate);
	}

	@Override
	public void info(String message, int type)
	{
		// Types 3 and 4 go to error and types 1 and 2 to warn; the message is logged without the
		// parent's prefixes, and nothing reaches out.
		switch (type)
		{
			case 3 :
			case 4 :
				Debug.error(message);
				break;
			case 1 :
			case 2 :
				Debug.warn(message);
				break;
			default :
				break;
		}
	}
}
