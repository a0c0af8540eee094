/*
 * Answers, without prompting anyone, the questions an XML import asks during a servlet-driven
 * import, using options fixed when the channel is built. The importer calls the ask and get
 * methods. Most of them map a boolean option to a numeric code (2 or 1, or 3 or 1 for overwrites).
 * Conflicts the options cannot settle are written to the PrintWriter through info and recorded in
 * resultCode, which the caller reads after the import. The new name, importer username, protection
 * password and compact flag come from setters, so they must be set before the import reaches the
 * callbacks that read them.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.server.xmlimport.DebugFlags;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

import java.io.PrintWriter;

public class ServletImportChannel implements IXMLImportUserChannel
{
	static public int SUCCESS = 0;
	static public int FAILURE_UNKNOWN_SERVER = 1;
	static public int FAILURE_ROOTOBJECT_EXISTS = 2;
	static public int FAILURE_ROOTOBJECT_NAME_MISMATCH = 3;

	/**
	 * Set to SUCCESS by the constructor and only ever overwritten by failing callbacks, never
	 * reset, so after several conflicts it holds the code of the last one.
	 */
	int resultCode;

	boolean allowStyleOverwrite;
	boolean allowGroupOverwrite;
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
	/**
	 * Unlike the boolean options, this value is handed to the importer unchanged by
	 * askUserImportPolicy.
	 */
	int userImportPolicy;
	boolean addUsersToAdministratorGroup;
	boolean allowDataModelChange;
	boolean displayDataModelChange;
	boolean updateSequences;
	/**
	 * Stays null until setNewName is called; askRenameRootObjectAction treats null and "" alike as
	 * no new name.
	 */
	private String newName;
	PrintWriter writer;
	private String importerUsername;
	// the protection password is stored on the import channel here
	// and gets returned for all requests for a protection password
	private String protectionPassword;
	private final boolean skipDatabaseViewsUpdate;
	private boolean compactSolutions;

	public ServletImportChannel(PrintWriter printWriter, boolean allowStyleOverwrite, boolean allowGroupOverwrite, boolean mergeEnabled,
		boolean useLocalOnMergeConflict, boolean overwriteEnabled, boolean deleteEnabled, boolean allowSqlKeywords, boolean overrideSequenceTypes,
		boolean overrideDefaultValues, boolean importMetaData, boolean importSampleData, boolean importI18NPolicy, boolean insertNewI18NKeysOnly,
		int userImportPolicy, boolean addUsersToAdministratorGroup, boolean allowDataModelChange, boolean displayDataModelChange, boolean updateSequences,
		boolean skipDatabaseViewsUpdate)
	{
		if (ConfigServlet.verboseLogging)
		{
			DebugFlags.verbose = !DebugFlags.verbose;
		}

		this.writer = printWriter;
		this.resultCode = SUCCESS;
		this.allowStyleOverwrite = allowStyleOverwrite;
		this.allowGroupOverwrite = allowGroupOverwrite;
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

	public int getResultCode()
	{
		return resultCode;
	}

	@Override
	public String askServerForImportUserData(String message)
	{
		return message;
	}

	@Override
	public String askServerForRepositoryUserData()
	{
		return messages[2];
	}

	/**
	 * Every unknown server is logged at type 3 and left as a failure, so the import result stays
	 * FAILURE_UNKNOWN_SERVER unless a later conflict records a different code.
	 */
	@Override
	public int askUnknownServerAction(String serverName)
	{
		info(messages[1] + serverName + messages[0], 3);
		resultCode = FAILURE_UNKNOWN_SERVER;
		return 1;
	}

	private static final String[] messages;
	/**
	 * Runs once at class load; every messages[n] lookup in this class depends on it, and the
	 * indices used (0 to 12) must stay below encoded.length.
	 */
	static
	{
		// the message texts are stored xor-encoded with a repeating 5 char key
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		int[] key = { 112, 96, 39, 97, 121 };

		String[] strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
			{
				// The key repeats by position within each string, so for example the character at
				// position 7 is combined with key[2].
				chars[pos] ^= key[pos % key.length];
			}
			strings[i] = new String(chars).intern();
		}
		messages = strings;
	}

	@Override
	public int askMediaNameCollisionAction(String name)
	{
		// Media, style and group collisions all use the same rule: 3 when the matching overwrite
		// option is on, otherwise 1.
		return overwriteEnabled ? 3 : 1;
	}

	@Override
	public int askMediaChangedAction(String menuName)
	{
		// Returns 3 for any changed media, whatever the options say.
		return 3;
	}

	@Override
	public int askStyleAlreadyExistsAction(String styleName)
	{
		return allowStyleOverwrite ? 3 : 1;
	}

	@Override
	public int askGroupAlreadyExistsAction(String styleName)
	{
		return allowGroupOverwrite ? 3 : 1;
	}

	@Override
	public int askRenameRootObjectAction(String rootObjectName, int objectType)
	{
		// A type 10 object with style overwrite allowed is only reported at type 1 and accepted
		// with 3; resultCode is left unchanged.
		if (objectType == 10 && allowStyleOverwrite)
		{
			info(messages[10] + Utils.stringInitCap(RepositoryHelper.getObjectTypeName(objectType)) + messages[12] + rootObjectName + messages[11],
				1);
			return 3;
		}
		// For type 43, a non-empty new name that differs from the existing name yields 4 without
		// logging. With rootObjectName "a", newName "b" gives 4, but newName "a" falls through to
		// the failure below.
		if (objectType == 43 && newName != null && !"".equals(newName) && !newName.equals(rootObjectName))
		{
			return 4;
		}
		// Every other case is logged at type 3 and recorded as FAILURE_ROOTOBJECT_EXISTS.
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(objectType)) + messages[12] + rootObjectName + messages[9], 3);
		resultCode = FAILURE_ROOTOBJECT_EXISTS;
		return 1;
	}

	@Override
	public int askImportRootObjectAsLocalName(String rootObjectName, String localName, int objectType)
	{
		// Any name mismatch is treated as a failure; the channel never accepts the local name.
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(objectType)) + messages[3] + rootObjectName + messages[5] + localName + messages[4],
			3);
		resultCode = FAILURE_ROOTOBJECT_NAME_MISMATCH;
		return 1;
	}

	@Override
	public int askForImportPolicy(String name, int type, boolean collision)
	{
		// Returns 2 for every name, type and collision value.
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
	public boolean getMustAuthenticate(boolean serverRequires)
	{
		return serverRequires;
	}

	@Override
	public void notifyWorkDone(float procentDone)
	{
		// Ignores the percentage and writes one space per call, flushing it so that output keeps
		// reaching the client while the import runs.
		writer.print(" ");
		writer.flush();
	}


	/**
	 * Writes the message to the output, prefixed according to its message type.
	 * 
	 * @param message String
	 * @param messageType int 
	 */
	@Override
	public void info(String message, int messageType)
	{
		boolean verbose = ConfigServlet.verboseLogging;
		// The cases fall through only in verbose mode. Type 1 prints one line, or three lines with
		// the prefixes messages[6], [7] and [8] when verbose. Type 2 prints one or two lines.
		// Types 3 and 4 print one line. Any other type prints nothing.
		switch (messageType)
		{
			case 1 :
				writer.println(messages[6] + message);
				writer.flush();
				if (!verbose)
				{
					return;
				}
				// falls through
			case 2 :
				writer.println(messages[7] + message);
				writer.flush();
				if (!verbose)
				{
					return;
				}
				// falls through
			case 3 :
			case 4 :
				writer.println(messages[8] + message);
				writer.flush();
				break;
			default :
				break;
		}
	}

	@Override
	public int askAllowSQLKeywords()
	{
		// Each ask method for a boolean option returns 2 when the option is on and 1 when it is
		// off; askImportMetaData, askOverrideSequenceTypes and askUpdateSequences below follow the
		// same mapping.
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
		return importI18NPolicy ? 2 : 1;
	}

	@Override
	public boolean getInsertNewI18NKeysOnly()
	{
		return insertNewI18NKeysOnly;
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
	public String askProtectionPassword(String message)
	{
		// The prompt message is ignored; if setProtectionPassword was never called, this returns
		// null.
		return getProtectionPassword();
	}

	@Override
	public int askUpdateSequences()
	{
		return updateSequences ? 2 : 1;
	}

	public void setImporterUsername(String username)
	{
		this.importerUsername = username;
	}

	@Override
	public String getImporterUsername()
	{
		return importerUsername;
	}

	/**
	 * Get the protectionPassword.
	 * @return the protectionPassword
	 */
	public String getProtectionPassword()
	{
		return protectionPassword;
	}

	/**
	 * Set the protectionPassword.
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

	/**
	 * Defaults to false unless set before the importer calls compactSolutions.
	 */
	public void setCompactSolutions(boolean compactSolutions)
	{
		this.compactSolutions = compactSolutions;
	}

	@Override
	public boolean compactSolutions()
	{
		return compactSolutions;
	}

}
