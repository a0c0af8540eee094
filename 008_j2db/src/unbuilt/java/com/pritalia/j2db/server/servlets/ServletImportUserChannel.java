/*
 * Answers the import engine's questions without a user, from option flags fixed at construction,
 * and writes its messages to the supplied PrintWriter, flushing each one so output reaches the
 * client while the import runs. Most questions are answered straight from a flag. Three cases have
 * no flag to settle them: an unknown server, an existing root object that may not be overwritten
 * or renamed, and a name mismatch. For each of these it prints a message, stores a failure code in
 * result and answers 1. newName, importerUsername and protectionPassword are read only when the
 * import asks for them, so their setters count only if called before that.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

import java.io.PrintWriter;

/**
 * The servlet import channel
 */
public class ServletImportUserChannel implements IXMLImportUserChannel
{

	/**
	 * Codes stored in result; each failure path writes one of the three FAILURE values just before
	 * it returns 1.
	 */
	public static int SUCCESS = 0;
	public static int FAILURE_UNKNOWN_SERVER = 1;
	public static int FAILURE_ROOTOBJECT_EXISTS = 2;
	public static int FAILURE_ROOTOBJECT_NAME_MISMATCH = 3;

	/**
	 * Holds SUCCESS until a failure path replaces it; a later failure overwrites an earlier one,
	 * and nothing in this class sets it back to SUCCESS.
	 */
	int result;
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
	boolean importI18NPolicy;
	boolean insertNewI18NKeysOnly;
	int userImportPolicy;
	boolean addUsersToAdministratorGroup;
	boolean allowDataModelChange;
	boolean displayDataModelChange;
	boolean updateSequences;
	/**
	 * Null or empty turns off the rename branch in askRenameRootObjectAction.
	 */
	private String newName = null; /* can be set using setNewName */
	PrintWriter out;

	private String protectionPassword;

	/**
	 * Tells if database views updates should be skipped during the import.
	 */
	private final boolean skipDatabaseViewsUpdate;

	/**
	 * Copies every option as given; result starts at SUCCESS and newName at null, so a rename
	 * target has to come through setNewName after construction, and the password and importer name
	 * stay null until their setters run.
	 */
	public ServletImportUserChannel(PrintWriter out, boolean overwriteStyles, boolean overwriteGroups, boolean mergeEnabled,
		boolean useLocalOnMergeConflict, boolean overwriteEnabled, boolean deleteEnabled, boolean allowSqlKeywords, boolean overrideSequenceTypes,
		boolean overrideDefaultValues, boolean importMetaData, boolean importSampleData, boolean importI18NPolicy, boolean insertNewI18NKeysOnly,
		int userImportPolicy, boolean addUsersToAdministratorGroup, boolean allowDataModelChange, boolean displayDataModelChange, boolean updateSequences,
		boolean skipDatabaseViewsUpdate)
	{
		this.out = out;
		this.result = SUCCESS;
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
		this.importI18NPolicy = importI18NPolicy;
		this.insertNewI18NKeysOnly = insertNewI18NKeysOnly;
		this.userImportPolicy = userImportPolicy;
		this.addUsersToAdministratorGroup = addUsersToAdministratorGroup;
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

	/**
	 * Stays SUCCESS unless askUnknownServerAction, askRenameRootObjectAction or
	 * askImportRootObjectAsLocalName took its failure path.
	 */
	public int getResult()
	{
		return result;
	}

	@Override
	public String askServerForImportUserData(String name)
	{
		return name;
	}

	@Override
	public String askServerForRepositoryUserData()
	{
		// Gives a fixed entry of the message table and ignores the request.
		return messages[12];
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askUnknownServerAction(java.lang.String)
	 */
	@Override
	public int askUnknownServerAction(String serverName)
	{
		// Sent as type 3, which info prints with the messages[10] prefix, before the run is marked
		// failed.
		info(messages[7] + serverName + messages[8], 3);
		result = FAILURE_UNKNOWN_SERVER;
		return 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askStyleAlreadyExistsAction(java.lang.String)
	 */
	@Override
	public int askStyleAlreadyExistsAction(String name)
	{
		// Answering 1 here leaves result untouched, unlike the failure paths that give the same
		// answer.
		return (overwriteStyles ? 3 : 1);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askMediaNameCollisionAction(java.lang.String)
	 */
	@Override
	public int askMediaNameCollisionAction(String name)
	{
		// Uses the general overwriteEnabled flag; there is no media-specific option.
		return (overwriteEnabled ? 3 : 1);
	}

	@Override
	public int askMediaChangedAction(String name)
	{
		// Answers 3 whatever the flags are set to.
		return 3;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askGroupAlreadyExistsAction(java.lang.String)
	 */
	@Override
	public int askGroupAlreadyExistsAction(String name)
	{
		// Like styles, a refusal here does not mark the run as failed.
		return (overwriteGroups ? 3 : 1);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askRenameRootObjectAction(java.lang.String, int)
	 */
	@Override
	public int askRenameRootObjectAction(String oldName, int type)
	{
		// Checks run in order: a type 10 object with overwriteStyles set is reported and answered
		// 3; otherwise a type 43 object is answered 4 if a non-blank newName unlike oldName was
		// set; anything else fails. Example: type 43 with oldName "a" and newName "a" skips the
		// second branch and sets FAILURE_ROOTOBJECT_EXISTS.
		if (type == 10 && overwriteStyles)
		{
			// Sent as type 1, so it is printed with the messages[9] prefix and does not count as a
			// failure.
			info(messages[0] + Utils.stringInitCap(RepositoryHelper.getObjectTypeName(type)) + messages[2] + oldName + messages[3], 1);
			return 3;
		}
		// The blank and equality checks keep a rename from targeting the same name or no name;
		// equals is case-sensitive, so a name that differs only in case still counts as new.
		if (type == 43 && newName != null && !"".equals(newName) && !newName.equals(oldName))
		{
			return 4;
		}
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(type)) + messages[2] + oldName + messages[1], 3);
		result = FAILURE_ROOTOBJECT_EXISTS;
		return 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askImportRootObjectAsLocalName(java.lang.String, java.lang.String, int)
	 */
	@Override
	public int askImportRootObjectAsLocalName(String name, String local, int type)
	{
		// Every mismatch between the imported name and the local name fails the run; no option
		// lets it through.
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(type)) + messages[5] + name + messages[4] + local + messages[6],
			3);
		result = FAILURE_ROOTOBJECT_NAME_MISMATCH;
		return 1;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askForImportPolicy(java.lang.String, int, boolean)
	 */
	@Override
	public int askForImportPolicy(String name, int type, boolean fromDeveloper)
	{
		// Answers 2 for every name, type and source.
		return 2;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getMergeEnabled()
	 */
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

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getOverwriteEnabled()
	 */
	@Override
	public boolean getOverwriteEnabled()
	{
		return overwriteEnabled;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getDeleteEnabled()
	 */
	@Override
	public boolean getDeleteEnabled()
	{
		return deleteEnabled;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getNewName()
	 */
	@Override
	public String getNewName()
	{
		return newName;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getMustAuthenticate(boolean)
	 */
	@Override
	public boolean getMustAuthenticate(boolean must)
	{
		// Passes the caller's value through, so this channel neither adds nor removes the need to
		// authenticate.
		return must;
	}


	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#notifyWorkDone(float)
	 */
	@Override
	public void notifyWorkDone(float percentDone)
	{
		// Ignores percentDone and prints one space per call; the flush sends it at once, so the
		// response keeps producing output during a long import.
		out.print(" ");//$NON-NLS-1$
		out.flush();
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#info(java.lang.String, int)
	 */
	@Override
	public void info(String message, int type)
	{
		// the message type selects the prefix; unknown types are not printed
		switch (type)
		{
			// Each printing branch flushes right after println, so the line reaches the client
			// before the import goes on.
			case 1 :
				out.println(messages[9] + message);
				out.flush();
				break;
			case 2 :
				out.println(messages[11] + message);
				out.flush();
				break;
			// Types 3 and 4 share one prefix, the one every failure message in this class uses.
			case 3 :
			case 4 :
				out.println(messages[10] + message);
				out.flush();
				break;
			default :
				break;
		}
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askAllowSQLKeywords()
	 */
	@Override
	public int askAllowSQLKeywords()
	{
		// The yes/no questions here map true to 2 and false to 1; the import data, I18N, override,
		// sequence and data model change questions use the same mapping.
		return (allowSqlKeywords ? 2 : 1);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askImportMetaData()
	 */
	@Override
	public int askImportMetaData()
	{
		return (importMetaData ? 2 : 1);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askImportSampleData()
	 */
	@Override
	public int askImportSampleData()
	{
		return (importSampleData ? 2 : 1);
	}

	/*
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askImportI18NPolicy()
	 */
	@Override
	public int askImportI18NPolicy()
	{
		return (importI18NPolicy ? 2 : 1);
	}

	/*
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getInsertNewI18NKeysOnly()
	 */
	@Override
	public boolean getInsertNewI18NKeysOnly()
	{
		return insertNewI18NKeysOnly;
	}

	/*
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askOverrideSequenceTypes(String)
	 */
	@Override
	public int askOverrideSequenceTypes(String serverName)
	{
		return (overrideSequenceTypes ? 2 : 1);
	}

	/*
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askOverrideDefaultValues(String)
	 */
	@Override
	public int askOverrideDefaultValues(String serverName)
	{
		return (overrideDefaultValues ? 2 : 1);
	}

	@Override
	public int askUserImportPolicy()
	{
		// Passed through as given, without the 2/1 mapping the boolean questions use.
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
		// Gives an int despite its get prefix, using the same 2/1 mapping as the ask methods.
		return (allowDataModelChange ? 2 : 1);
	}

	@Override
	public boolean getDisplayDataModelChange()
	{
		return displayDataModelChange;
	}

	/*
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#askProtectionPassword(String)
	 */
	@Override
	public String askProtectionPassword(String serverName)
	{
		// serverName is ignored: every server gets the same value from setProtectionPassword, or
		// null if it was never set.
		return getProtectionPassword();
	}

	@Override
	public int askUpdateSequences()
	{
		return (updateSequences ? 2 : 1);
	}

	/**
	 * Null until setImporterUsername is called.
	 */
	private String importerUsername;

	public void setImporterUsername(String importerUsername)
	{
		this.importerUsername = importerUsername;
	}

	@Override
	public String getImporterUsername()
	{
		return importerUsername;
	}

	public String getProtectionPassword()
	{
		return protectionPassword;
	}

	public void setProtectionPassword(String protectionPassword)
	{
		this.protectionPassword = protectionPassword;
	}

	@Override
	public boolean getSkipDatabaseViewsUpdate()
	{
		// Final, so fixed for the channel's lifetime, unlike newName, importerUsername and
		// protectionPassword.
		return skipDatabaseViewsUpdate;
	}

	/**
	 * Restores an obfuscated string literal by xor-ing each char with a rotating key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key depends only on index mod 5, so positions 0, 5 and 10 share a key and
			// position 7 uses the same key as position 2.
			switch (i % 5)
			{
				case 0 :
					key = 22;
					break;
				case 1 :
					key = 70;
					break;
				case 2 :
					key = 52;
					break;
				case 3 :
					key = 48;
					break;
				default :
					key = 79;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interned, so equal entries share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Entries are indexed by position in the calls above, so the numbers used there must keep
	 * matching this order; the table is built once when the class initializes.
	 */
	private static final String[] messages = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		decode(""), decode(""), decode(""), //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode("") //$NON-NLS-1$
	};
}
