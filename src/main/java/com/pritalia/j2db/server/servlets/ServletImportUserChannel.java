/*
 * Answers the XML importer's questions from options fixed at construction instead of prompting
 * anyone, and writes messages and progress to a PrintWriter. A servlet builds it with the chosen
 * flags, can set the new name, importer username, protection password and compaction through
 * setters before the import reads them, and checks getStatus afterwards. Conflicts that the
 * options cannot settle write an error-level message through info and record a failure code in
 * status. No later call resets status to SUCCESS. Message text is built from the strings table,
 * which the static initializer at the end of the class fills.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.server.xmlimport.AbstractXmlHandler;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

import java.io.PrintWriter;

public class ServletImportUserChannel implements IXMLImportUserChannel
{
	/**
	 * These codes get their values, 0 to 3, in the static initializer at the end of the class
	 * rather than here.
	 */
	public static int SUCCESS;

	public static int FAILURE_UNKNOWN_SERVER;
	public static int FAILURE_ROOTOBJECT_EXISTS;
	public static int FAILURE_ROOTOBJECT_NAME_MISMATCH;

	/**
	 * Starts as SUCCESS and holds the most recently recorded failure code, which the caller reads
	 * through getStatus.
	 */
	int status;
	boolean overwriteExisting;
	boolean overwriteGroups;
	boolean mergeEnabled;
	boolean useLocalOnMergeConflict;
	boolean overwriteEnabled;
	boolean deleteEnabled;
	boolean allowSqlKeywords;
	boolean overrideSequenceTypes;
	boolean overrideDefaultValues;
	boolean importMetaData;
	boolean importSampleData;
	boolean importI18NPolicy;
	boolean insertNewI18NKeysOnly;
	int userImportPolicy;
	boolean addUsersToAdministratorGroup;
	boolean allowDataModelChange;
	boolean displayDataModelChange;
	boolean updateSequences;
	/**
	 * Target name for a root object of type 43. A null or empty value means no rename; see
	 * askRenameRootObjectAction.
	 */
	private String newName;
	PrintWriter writer;
	private String importerUsername;
	private String protectionPassword;
	private final boolean skipDatabaseViewsUpdate;
	private boolean compactSolutionsEnabled;

	public ServletImportUserChannel(PrintWriter writer, boolean overwriteExisting, boolean overwriteGroups, boolean mergeEnabled,
		boolean useLocalOnMergeConflict, boolean overwriteEnabled, boolean deleteEnabled, boolean allowSqlKeywords, boolean overrideSequenceTypes,
		boolean overrideDefaultValues, boolean importMetaData, boolean importSampleData, boolean importI18NPolicy, boolean insertNewI18NKeysOnly,
		int userImportPolicy, boolean addUsersToAdministratorGroup, boolean allowDataModelChange, boolean displayDataModelChange, boolean updateSequences,
		boolean skipDatabaseViewsUpdate)
	{
		this.writer = writer;
		status = SUCCESS;
		this.overwriteExisting = overwriteExisting;
		this.overwriteGroups = overwriteGroups;
		this.mergeEnabled = mergeEnabled;
		this.useLocalOnMergeConflict = useLocalOnMergeConflict;
		this.overwriteEnabled = overwriteEnabled;
		this.deleteEnabled = deleteEnabled;
		this.allowSqlKeywords = allowSqlKeywords;
		this.overrideSequenceTypes = overrideSequenceTypes;
		this.overrideDefaultValues = overrideDefaultValues;
		this.importMetaData = importMetaData;
		this.importSampleData = importSampleData;
		this.importI18NPolicy = importI18NPolicy;
		this.insertNewI18NKeysOnly = insertNewI18NKeysOnly;
		this.userImportPolicy = userImportPolicy;
		this.addUsersToAdministratorGroup = addUsersToAdministratorGroup;
		newName = null;
		this.allowDataModelChange = allowDataModelChange;
		this.displayDataModelChange = displayDataModelChange;
		this.updateSequences = updateSequences;
		this.skipDatabaseViewsUpdate = skipDatabaseViewsUpdate;
		// AbstractXmlHandler.debugEnabled is static, so while the flag is set each new channel
		// flips it again. Two constructions in a row restore the earlier value.
		if (ConfigServlet.flowFlag)
		{
			AbstractXmlHandler.debugEnabled = !AbstractXmlHandler.debugEnabled;
		}
	}

	public void setNewName(String newName)
	{
		this.newName = newName;
	}

	public int getStatus()
	{
		return status;
	}

	@Override
	public String askServerForImportUserData(String serverName)
	{
		// Returns the requested name unchanged instead of choosing a different server.
		return serverName;
	}

	@Override
	public String askServerForRepositoryUserData()
	{
		return strings[12];
	}

	@Override
	public int askUnknownServerAction(String serverName)
	{
		// An unknown server is not resolved here. An error-level message goes out, the failure is
		// recorded for getStatus, and the importer receives 1.
		info(strings[0] + serverName + strings[1], 3);
		status = FAILURE_UNKNOWN_SERVER;
		return 1;
	}

	@Override
	public int askStyleAlreadyExistsAction(String styleName)
	{
		// Collision answers come from the construction flags: 3 when the matching overwrite option
		// is on, otherwise 1. Media changes always get 3.
		return overwriteExisting ? 3 : 1;
	}

	@Override
	public int askMediaNameCollisionAction(String mediaName)
	{
		return overwriteEnabled ? 3 : 1;
	}

	@Override
	public int askMediaChangedAction(String mediaName)
	{
		return 3;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askGroupAlreadyExistsAction(java.lang.String)
	 */
	@Override
	public int askGroupAlreadyExistsAction(String groupName)
	{
		return overwriteGroups ? 3 : 1;
	}

	@Override
	public int askRenameRootObjectAction(String rootName, int rootType)
	{
		// Example: with rootType 10 and overwriteExisting true, a type-1 message is written and 3
		// is returned. With overwriteExisting false, the code falls through to the failure path
		// below.
		if (rootType == 10 && overwriteExisting)
		{
			info(strings[11] + Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootType)) + strings[10] + rootName +
				strings[9], 1);
			return 3;
		}
		// For type 43, a non-empty newName that differs from rootName yields 4. For example,
		// rootName "a" with newName "b" gives 4, while a newName of "a" or null leads to the
		// failure path.
		if (rootType == 43 && newName != null && !"".equals(newName) && !newName.equals(rootName)) //$NON-NLS-1$
		{
			return 4;
		}
		// do not allow renaming here.
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootType)) + strings[10] + rootName + strings[8],
			3);
		// Recording the failure lets getStatus report it after the importer continues with answer
		// 1.
		status = FAILURE_ROOTOBJECT_EXISTS;
		return 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askImportRootObjectAsLocalName(java.lang.String,
	 *      java.lang.String, int)
	 */
	@Override
	public int askImportRootObjectAsLocalName(String importedName, String replacementString, int rootType)
	{
		// A name mismatch is never accepted. The message combines the object type name, the
		// imported name and the replacement, and status records FAILURE_ROOTOBJECT_NAME_MISMATCH.
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootType)) + strings[2] + importedName + strings[3] +
			replacementString + strings[4], 3);
		status = FAILURE_ROOTOBJECT_NAME_MISMATCH;
		return 1;
	}

	@Override
	public int askForImportPolicy(String uuidString, int destinationType, boolean liveModeActive)
	{
		// Always 2, whatever the UUID, destination type or live mode.
		return 2;
	}

	/**
	 * @return the mergeEnabled
	 */
	@Override
	public boolean getMergeEnabled()
	{
		return mergeEnabled;
	}

	/**
	 * @return the useLocalOnMergeConflict
	 */
	@Override
	public boolean getUseLocalOnMergeConflict()
	{
		return useLocalOnMergeConflict;
	}

	/**
	 * @return the overwriteEnabled
	 */
	@Override
	public boolean getOverwriteEnabled()
	{
		return overwriteEnabled;
	}

	/**
	 * @return the deleteEnabled
	 */
	@Override
	public boolean getDeleteEnabled()
	{
		return deleteEnabled;
	}

	/**
	 * @return the newName
	 */
	@Override
	public String getNewName()
	{
		return newName;
	}

	@Override
	public boolean getMustAuthenticate(boolean hasread)
	{
		// Simply echoes hasread, so authentication is required exactly when the caller passes
		// true.
		return hasread;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#notifyWorkDone(float)
	 */
	@Override
	public void notifyWorkDone(float workDone)
	{
		// The amount of work is ignored. Each call writes and flushes one space, so the client
		// receives output on every progress callback.
		writer.print(" ");
		writer.flush();
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#info(java.lang.String, int)
	 */
	@Override
	public void info(String message, int type)
	{
		// Type 1 writes with prefix strings[7]. When ConfigServlet.flowFlag is set, it falls
		// through and also writes the type-2 line (prefix strings[5]) and then the type-3 line
		// (prefix strings[6]). Type 2 behaves the same way from its own case onward. Types 3 and 4
		// write one line, and other types write nothing. Each line is flushed at once.
		switch (type)
		{
			case 1 :
				writer.println(strings[7] + message);
				writer.flush();
				if (!ConfigServlet.flowFlag) return;
			case 2 :
				writer.println(strings[5] + message);
				writer.flush();
				if (!ConfigServlet.flowFlag) return;
			case 3 :
			case 4 :
				writer.println(strings[6] + message);
				writer.flush();
				return;
			default :
				return;
		}
	}

	public boolean allowImportEmptySolution()
	{
		return false; // this channel has no such option: a solution without content is not imported
	}

	public void clientInfo(String message, int type)
	{
		// Delegates through normal dispatch, so a subclass override of info, such as the one in
		// DebugImportUserChannel, also handles client messages.
		info(message, type);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askAllowSQLKeywords()
	 */
	@Override
	public int askAllowSQLKeywords()
	{
		// Yes/no options map to 2 when enabled and 1 when disabled. The import, sequence,
		// default-value, data-model and update-sequence questions below use the same mapping.
		return allowSqlKeywords ? 2 : 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askImportMetaData()
	 */
	@Override
	public int askImportMetaData()
	{
		return importMetaData ? 2 : 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askImportSampleData()
	 */
	@Override
	public int askImportSampleData()
	{
		return importSampleData ? 2 : 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askImportI18NPolicy()
	 */
	@Override
	public int askImportI18NPolicy()
	{
		return importI18NPolicy ? 2 : 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getInsertNewI18NKeysOnly()
	 */
	@Override
	public boolean getInsertNewI18NKeysOnly()
	{
		return insertNewI18NKeysOnly;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askOverrideSequenceTypes(java.lang.String)
	 */
	@Override
	public int askOverrideSequenceTypes(String schemaName)
	{
		return overrideSequenceTypes ? 2 : 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askOverrideDefaultValues(java.lang.String)
	 */
	@Override
	public int askOverrideDefaultValues(String schemaName)
	{
		return overrideDefaultValues ? 2 : 1;
	}

	/*
	 * @see IXMLImportUserChannel#askUserImportPolicy()
	 */
	@Override
	public int askUserImportPolicy()
	{
		// Returned exactly as given to the constructor, with no range check.
		return userImportPolicy;
	}

	@Override
	public boolean getAddUsersToAdministratorGroup()
	{
		return addUsersToAdministratorGroup;
	}

	@Override
	public int getAllowDataModelChange(String problems)
	{
		// The problems text is ignored; the answer depends only on allowDataModelChange.
		return allowDataModelChange ? 2 : 1;
	}

	@Override
	public boolean getDisplayDataModelChange()
	{
		return displayDataModelChange;
	}

	/*
	 * @see IXMLImportUserChannel#askProtectionPassword(String)
	 */
	@Override
	public String askProtectionPassword(String protectedItem)
	{
		// Gives the same password for every protected item, and null until setProtectionPassword
		// has been called.
		return getProtectionPassword();
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askUpdateSequences()
	 */
	@Override
	public int askUpdateSequences()
	{
		return updateSequences ? 2 : 1;
	}

	/**
	 * @param importerUsername
	 */
	public void setImporterUsername(String importerUsername)
	{
		// Stored for getImporterUsername; it stays null if the servlet never sets it.
		this.importerUsername = importerUsername;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getImporterUsername()
	 */
	@Override
	public String getImporterUsername()
	{
		return importerUsername;
	}

	/**
	 * @return the protectionPassword
	 */
	public String getProtectionPassword()
	{
		return protectionPassword;
	}

	/**
	 * @param protectionPassword the protectionPassword to set
	 */
	public void setProtectionPassword(String protectionPassword)
	{
		this.protectionPassword = protectionPassword;
	}

	@Override
	public boolean getSkipDatabaseViewsUpdate()
	{
		return skipDatabaseViewsUpdate;
	}

	public void setCompactSolutions(boolean enable)
	{
		// Read by compactSolutions; the value stays false unless this setter is called before the
		// importer asks.
		this.compactSolutionsEnabled = enable;
	}

	@Override
	public boolean compactSolutions()
	{
		return compactSolutionsEnabled;
	}

	static final private String[] strings;
	/**
	 * Builds the 13 message fragments used by the info calls. Each entry is transformed character
	 * by character with a key that repeats every five positions, then interned.
	 */
	static
	{
		String encoded[] = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String string_list[] = new String[13];
		for (int i_ = 0; i_ < string_list.length; i_++)
		{
			char string_chars[] = encoded[i_].toCharArray();
			for (int j_ = 0, len = string_chars.length; j_ < len; j_++)
				string_chars[j_] ^= j_ % 5 == 0 ? '-' : j_ % 5 == 1 ? '\003' : j_ % 5 == 2 ? '"' : j_ % 5 == 3 ? 'A' : '\013';
			string_list[i_] = new String(string_chars).intern();
		}
		strings = string_list;
		// Assigned after strings is built. Static initialization finishes before any constructor
		// runs, so the status = SUCCESS line in the constructor always sees 0.
		SUCCESS = 0;
		FAILURE_UNKNOWN_SERVER = 1;
		FAILURE_ROOTOBJECT_EXISTS = 2;
		FAILURE_ROOTOBJECT_NAME_MISMATCH = 3;
	}
}
