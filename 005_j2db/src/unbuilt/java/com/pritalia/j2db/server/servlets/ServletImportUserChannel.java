/*
 * Answers the questions an XML import asks through IXMLImportUserChannel without a user, taking
 * each answer from the flags passed to the constructor or set afterwards. Messages and progress go
 * to the supplied PrintWriter and are flushed at once, so whoever reads that writer sees them
 * while the import runs. Conflicts this class cannot settle are written out with type 3 and
 * recorded in status, which the caller reads through getStatus once the import returns. The
 * setters for the new name, importer, password and compaction affect only queries made after they
 * are called, so they belong before the import starts.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

import java.io.PrintWriter;

public class ServletImportUserChannel implements IXMLImportUserChannel
{
	/**
	 * Result codes kept in status; the constructor starts at SUCCESS and only the conflict answers
	 * below change it.
	 */
	public static int SUCCESS = 0;
	public static int FAILURE_UNKNOWN_SERVER = 1;
	public static int FAILURE_ROOTOBJECT_EXISTS = 2;
	public static int FAILURE_ROOTOBJECT_NAME_MISMATCH = 3;

	// message fragments, stored encoded
	private static final String[] TEXTS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	PrintWriter writer;
	/**
	 * Holds one of the codes above; no method here sets it back to SUCCESS, so a later failure
	 * replaces an earlier one but a failure is never cleared.
	 */
	int status;

	boolean overwriteStyles;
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
	boolean importI18nPolicy;
	boolean insertNewI18nKeysOnly;
	/**
	 * Passed through unchanged by askUserImportPolicy, unlike the boolean options, which are
	 * turned into numeric answers.
	 */
	int userImportPolicy;
	boolean addUsersToAdministratorGroup;
	boolean allowDataModelChange;
	boolean displayDataModelChange;
	boolean updateSequences;

	private String newName;
	private String importerUsername;
	private String protectionPassword;
	/**
	 * Fixed at construction since it has no setter, while compactSolutionsEnabled stays false
	 * until setCompactSolutions is called.
	 */
	private final boolean skipDatabaseViewsUpdate;
	private boolean compactSolutionsEnabled;

	/**
	 * XORs character i with a key chosen by i % 5, so the five keys repeat along the string; e.g.
	 * index 7 has remainder 2 and takes key 71. As XOR with the same key undoes itself, one
	 * routine serves both directions, and interning lets equal fragments share one String.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 85;
					break;
				case 1 :
					key = 82;
					break;
				case 2 :
					key = 71;
					break;
				case 3 :
					key = 76;
					break;
				default :
					key = 18;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ServletImportUserChannel(PrintWriter pw, boolean overwriteStyles, boolean overwriteGroups, boolean mergeEnabled, boolean useLocalOnMergeConflict,
		boolean overwriteEnabled, boolean deleteEnabled, boolean allowSqlKeywords, boolean overrideSequenceTypes, boolean overrideDefaultValues,
		boolean importMetaData, boolean importSampleData, boolean importI18nPolicy, boolean insertNewI18nKeysOnly, int userImportPolicy,
		boolean addUsersToAdministratorGroup, boolean allowDataModelChange, boolean displayDataModelChange, boolean updateSequences,
		boolean skipDatabaseViewsUpdate)
	{
		this.writer = pw;
		status = SUCCESS;
		this.overwriteStyles = overwriteStyles;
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
		this.importI18nPolicy = importI18nPolicy;
		this.insertNewI18nKeysOnly = insertNewI18nKeysOnly;
		this.userImportPolicy = userImportPolicy;
		this.addUsersToAdministratorGroup = addUsersToAdministratorGroup;
		// Starts unset; askRenameRootObjectAction treats null like an empty name and refuses the
		// rename.
		this.newName = null;
		this.allowDataModelChange = allowDataModelChange;
		this.displayDataModelChange = displayDataModelChange;
		this.updateSequences = updateSequences;
		this.skipDatabaseViewsUpdate = skipDatabaseViewsUpdate;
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
		return serverName;
	}

	@Override
	public String askServerForRepositoryUserData()
	{
		return TEXTS[12];
	}

	@Override
	public int askUnknownServerAction(String serverName)
	{
		// Printed with the prefix that info shares between types 3 and 4, then recorded as
		// FAILURE_UNKNOWN_SERVER.
		info(TEXTS[7] + serverName + TEXTS[6], 3);
		status = FAILURE_UNKNOWN_SERVER;
		return 1;
	}

	@Override
	public int askStyleAlreadyExistsAction(String stylename)
	{
		// These collision answers map an enabled option to 3 and a disabled one to 1, while the
		// yes/no questions further down map true to 2 and false to 1.
		return overwriteStyles ? 3 : 1;
	}

	@Override
	public int askMediaNameCollisionAction(String mediaName)
	{
		return overwriteEnabled ? 3 : 1;
	}

	@Override
	public int askMediaChangedAction(String mediaName)
	{
		// Answers 3 for every media name, regardless of overwriteEnabled.
		return 3;
	}

	@Override
	public int askGroupAlreadyExistsAction(String groupname)
	{
		return overwriteGroups ? 3 : 1;
	}

	@Override
	public int askRenameRootObjectAction(String objectName, int rootObjectType)
	{
		// With overwriteStyles set, a root object of type 10 is only reported with info type 1 and
		// answered with 3, leaving status untouched.
		if (rootObjectType == 10 && overwriteStyles)
		{
			info(TEXTS[8] + Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootObjectType)) + TEXTS[11] + objectName + TEXTS[10], 1);
			return 3;
		}
		// Gives 4 only for type 43 with a new name that is set, non-empty and different; e.g.
		// newName "Orders2" for object "Orders" gives 4, while newName "Orders" falls through to
		// the failure below.
		if (rootObjectType == 43 && newName != null && !"".equals(newName) && !newName.equals(objectName)) //$NON-NLS-1$
		{
			return 4;
		}

		// Any other case is a conflict: it is reported, status becomes FAILURE_ROOTOBJECT_EXISTS
		// and the answer is 1.
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootObjectType)) + TEXTS[11] + objectName + TEXTS[9], 3);
		status = FAILURE_ROOTOBJECT_EXISTS;
		return 1;
	}

	@Override
	public int askImportRootObjectAsLocalName(String xmlObjectName, String localObjectName, int rootObjectType)
	{
		// Never accepts the local name: every mismatch is reported and recorded as
		// FAILURE_ROOTOBJECT_NAME_MISMATCH.
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootObjectType)) + TEXTS[2] + xmlObjectName +
			TEXTS[0] + localObjectName + TEXTS[1], 3);
		status = FAILURE_ROOTOBJECT_NAME_MISMATCH;
		return 1;
	}

	@Override
	public int askForImportPolicy(String serverName, int element, boolean contested)
	{
		// Gives 2 for every server, element and contested flag; the arguments are not read.
		return 2;
	}

	@Override
	public boolean getMergeEnabled()
	{
		return mergeEnabled;
	}

	@Override
	public boolean getUseLocalOnMergeConflict()
	{
		return useLocalOnMergeConflict;
	}

	@Override
	public boolean getOverwriteEnabled()
	{
		return overwriteEnabled;
	}

	@Override
	public boolean getDeleteEnabled()
	{
		return deleteEnabled;
	}

	@Override
	public String getNewName()
	{
		return newName;
	}

	@Override
	public boolean getMustAuthenticate(boolean defValue)
	{
		// Leaves the decision to the default the caller passes in.
		return defValue;
	}

	@Override
	public void notifyWorkDone(float p)
	{
		// The fraction is ignored; each call writes one space and flushes, so the stream receives
		// bytes as work progresses.
		writer.print(" ");
		writer.flush();
	}

	@Override
	public void info(String s, int type)
	{
		// Types 1 and 2 each get their own prefix, 3 and 4 share one, and any other type prints
		// nothing; every printed line is flushed straight away.
		switch (type)
		{
			case 1 :
				writer.println(TEXTS[5] + s);
				writer.flush();
				break;
			case 2 :
				writer.println(TEXTS[4] + s);
				writer.flush();
				break;
			case 3 :
			case 4 :
				writer.println(TEXTS[3] + s);
				writer.flush();
				break;
			default :
				break;
		}
	}

	@Override
	public int askAllowSQLKeywords()
	{
		// Each of these yes/no answers is 2 when its option is set and 1 otherwise.
		return allowSqlKeywords ? 2 : 1;
	}

	@Override
	public int askImportMetaData()
	{
		return importMetaData ? 2 : 1;
	}

	@Override
	public int askImportSampleData()
	{
		return importSampleData ? 2 : 1;
	}

	@Override
	public int askImportI18NPolicy()
	{
		return importI18nPolicy ? 2 : 1;
	}

	@Override
	public boolean getInsertNewI18NKeysOnly()
	{
		return insertNewI18nKeysOnly;
	}

	@Override
	public int askOverrideSequenceTypes(String tableName)
	{
		return overrideSequenceTypes ? 2 : 1;
	}

	@Override
	public int askOverrideDefaultValues(String tableName)
	{
		return overrideDefaultValues ? 2 : 1;
	}

	@Override
	public int askUserImportPolicy()
	{
		// Returned as stored, with no check of its range.
		return userImportPolicy;
	}

	@Override
	public boolean getAddUsersToAdministratorGroup()
	{
		return addUsersToAdministratorGroup;
	}

	@Override
	public int getAllowDataModelChange()
	{
		return allowDataModelChange ? 2 : 1;
	}

	@Override
	public boolean getDisplayDataModelChange()
	{
		return displayDataModelChange;
	}

	@Override
	public String askProtectionPassword(String application)
	{
		// The application name is not used: every protected application gets the same password, or
		// null if none was set.
		return getProtectionPassword();
	}

	@Override
	public int askUpdateSequences()
	{
		return updateSequences ? 2 : 1;
	}

	/**
	 * @param importerUsername the importerUsername to set
	 */
	public void setImporterUsername(String importerUsername)
	{
		this.importerUsername = importerUsername;
	}

	/**
	 * @return the importerUsername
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

	public void setCompactSolutions(boolean compactSolutions)
	{
		this.compactSolutionsEnabled = compactSolutions;
	}

	@Override
	public boolean compactSolutions()
	{
		return compactSolutionsEnabled;
	}
}
