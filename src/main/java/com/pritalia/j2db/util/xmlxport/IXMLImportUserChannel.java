/*
 * Callback an import calls on whoever started it, for its decisions and for reporting back. The
 * String methods return answers such as a password or a server name, and the boolean getters
 * return fixed options. The int ask methods return the chosen action as a code, and this interface
 * declares no values for those codes. clientInfo and notifyWorkDone carry messages and progress
 * back while the import runs.
 */
package com.pritalia.j2db.util.xmlxport;

import com.pritalia.j2db.persistence.InfoChannel;

/**
 * What an import asks of the one who started it (policies for collisions, passwords, ...), and where it reports to.
 */
public interface IXMLImportUserChannel extends InfoChannel
{
	String askProtectionPassword(String serverName);

	String askServerForImportUserData(String dataName);

	String askServerForRepositoryUserData();

	String getImporterUsername();

	String getNewName();

	boolean allowImportEmptySolution();

	boolean compactSolutions();

	boolean getAddUsersToAdministratorGroup();

	boolean getDeleteEnabled();

	boolean getDisplayDataModelChange();

	boolean getInsertNewI18NKeysOnly();

	boolean getMergeEnabled();

	/**
	 * The only boolean getter that takes an argument; a boolean goes in and the one to use comes
	 * back.
	 */
	boolean getMustAuthenticate(boolean mustAuthenticate);

	boolean getOverwriteEnabled();

	boolean getSkipDatabaseViewsUpdate();

	boolean getUseLocalOnMergeConflict();

	int askAllowSQLKeywords();

	/**
	 * Besides the log identifier and import type, the caller passes switchToPage through to the
	 * implementation.
	 */
	int askForImportPolicy(String logIdentifier, int importType, boolean switchToPage);

	int askGroupAlreadyExistsAction(String groupName);

	int askImportI18NPolicy();

	int askImportMetaData();

	/**
	 * Gets both names and the element id of the root object, so the answer can depend on all
	 * three.
	 */
	int askImportRootObjectAsLocalName(String name, String realName, int id);

	int askImportSampleData();

	int askMediaChangedAction(String mediaName);

	int askMediaNameCollisionAction(String mediaName);

	int askOverrideDefaultValues(String dataSourceName);

	int askOverrideSequenceTypes(String dataSourceName);

	int askRenameRootObjectAction(String name, int id);

	int askStyleAlreadyExistsAction(String styleName);

	int askUnknownServerAction(String servername);

	int askUpdateSequences();

	int askUserImportPolicy();

	int getAllowDataModelChange(String problems);

	/**
	 * Takes a message together with an int log level.
	 */
	void clientInfo(String s, int logLevel);

	/**
	 * Progress is passed as a float percentage of the work done.
	 */
	void notifyWorkDone(float percent);

}
