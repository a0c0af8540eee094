/*
 * Answers the XML importer's questions without prompting anyone, from flags fixed at construction,
 * and writes progress and messages to a PrintWriter. Most ask methods map a boolean flag to a
 * numeric answer code. The refusing ones also store a failure code in result, which getResult
 * reports afterwards. Two of them also set the static ErrorFilter.errorMessage, which ErrorFilter
 * later writes into responses. All message text comes from a 21-entry table decoded once in the
 * static initializer.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

import java.io.PrintWriter;
import java.util.Arrays;

public class ConfigServletImportUserChannel implements IXMLImportUserChannel
{
	/**
	 * These are the values stored in result. A later refusal overwrites an earlier one, so only
	 * the last failure code survives.
	 */
	public static int SUCCESS = 0;
	public static int FAILURE_UNKNOWN_SERVER = 1;
	public static int FAILURE_ROOTOBJECT_EXISTS = 2;
	public static int FAILURE_ROOTOBJECT_NAME_MISMATCH = 3;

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
	boolean addUsersToAdminGroup;
	String dataModelChangeTokens;
	boolean displayDataModelChange;
	boolean updateSequences;
	private String newName;

	PrintWriter writer;
	private String importerUsername;
	private String solutionPassword;
	private final boolean skipDatabaseViewsUpdate;
	private boolean compactSolutionsFlag;
	private final boolean prefixed;
	private final boolean allowEmptySolution;

	public ConfigServletImportUserChannel(PrintWriter writer, boolean overwriteStyles, boolean overwriteGroups, boolean mergeEnabled,
		boolean useLocalOnMergeConflict, boolean overwriteEnabled, boolean deleteEnabled, boolean allowSqlKeywords, boolean overrideSequenceTypes,
		boolean overrideDefaultValues, boolean importMetaData, boolean importSampleData, boolean importI18NPolicy, boolean insertNewI18NKeysOnly,
		int userImportPolicy, boolean addUsersToAdminGroup, String dataModelChangeTokens, boolean displayDataModelChange, boolean updateSequences,
		boolean skipDatabaseViewsUpdate, boolean prefixed, boolean allowEmptySolution)
	{
		this.writer = writer;
		this.result = SUCCESS;
		this.overwriteStyles = overwriteStyles;
		// Trace handlers are looked up once here. When they exist, the global XmlTraceHandler mode
		// is raised by one for each channel that is created.
		XmlTraceHandler[] traceHandlers = ConfigServlet.getTraceHandlers();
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
		this.addUsersToAdminGroup = addUsersToAdminGroup;
		this.newName = null;
		this.dataModelChangeTokens = dataModelChangeTokens;
		this.displayDataModelChange = displayDataModelChange;
		this.updateSequences = updateSequences;
		this.skipDatabaseViewsUpdate = skipDatabaseViewsUpdate;
		this.prefixed = prefixed;
		this.allowEmptySolution = allowEmptySolution;
		if (traceHandlers != null)
		{
			XmlTraceHandler.setMode(XmlTraceHandler.getMode() + 1);
		}
	}

	public void setCleanImportSolutionName(String cleanImportSolutionName)
	{
		newName = cleanImportSolutionName;
	}

	public int getResult()
	{
		return result;
	}

	public String askServerForImportUserData(String serverUrl)
	{
		// The server URL is returned unchanged.
		return serverUrl;
	}

	public String askServerForRepositoryUserData()
	{
		return messages[20];
	}

	public int askUnknownServerAction(String serverUrl)
	{
		info(messages[18] + serverUrl + messages[0], 3);
		// Setting the shared error message makes ErrorFilter write it into responses for requests
		// handled afterwards.
		ErrorFilter.errorMessage = messages[15];
		result = FAILURE_UNKNOWN_SERVER;
		return 1;
	}

	public int askStyleAlreadyExistsAction(String styleName)
	{
		// The answer is 3 when styles may be overwritten and 1 otherwise. The media and group
		// answers follow the same pattern with their own flags.
		return overwriteStyles ? 3 : 1;
	}

	public int askMediaNameCollisionAction(String mediaName)
	{
		return overwriteEnabled ? 3 : 1;
	}

	public int askMediaChangedAction(String mediaName)
	{
		// A changed media item always gets answer 3, whatever the flags are.
		return 3;
	}

	public int askGroupAlreadyExistsAction(String groupName)
	{
		return overwriteGroups ? 3 : 1;
	}

	public int askRenameRootObjectAction(String localObjectName, int rootObjectType)
	{
		// if style conflict and style overwrite, ok
		if (rootObjectType == 10 && overwriteStyles)
		{
			info(messages[10] + Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootObjectType)) + messages[7] + localObjectName + messages[11], 1);
			return 3;
		}

		// if solution rename to new name, ok
		if (rootObjectType == 43 && newName != null && !"".equals(newName) && !newName.equals(localObjectName))
		{
			return 4;
		}

		// Every other conflict is refused: the info is logged at level 3, the shared error message
		// is set and the answer is 1.
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootObjectType)) + messages[12] + localObjectName + messages[16], 3);
		ErrorFilter.errorMessage = messages[14];
		result = FAILURE_ROOTOBJECT_EXISTS;
		return 1;
	}

	public int askImportRootObjectAsLocalName(String importedName, String localName, int rootObjectType)
	{
		info(Utils.stringInitCap(RepositoryHelper.getObjectTypeName(rootObjectType)) + messages[8] + importedName + messages[13] + localName + messages[9], 3);
		// A name mismatch is always refused and recorded.
		result = FAILURE_ROOTOBJECT_NAME_MISMATCH;
		return 1;
	}

	public int askForImportPolicy(String solutionName, int operation, boolean allowAddRemoveColumn)
	{
		// The answer is a fixed 2, whatever the arguments are.
		return 2;
	}

	public boolean getMergeEnabled()
	{
		return mergeEnabled;
	}

	public boolean getUseLocalOnMergeConflict()
	{
		return useLocalOnMergeConflict;
	}

	public boolean getOverwriteEnabled()
	{
		return overwriteEnabled;
	}

	public boolean getDeleteEnabled()
	{
		return deleteEnabled;
	}

	public String getNewName()
	{
		return newName;
	}

	public boolean getMustAuthenticate(boolean newMustAuthenticate)
	{
		return newMustAuthenticate;
	}

	public void notifyWorkDone(float percent_done)
	{
		// Each progress notification writes and flushes one space and ignores the percentage, so
		// output keeps reaching the client during a long import.
		writer.print(" ");
		writer.flush();
	}

	public void info(String msg, int level)
	{
		XmlTraceHandler[] traceHandlers = ConfigServlet.getTraceHandlers();

		// Without trace handlers, each level prints once and breaks. With trace handlers, level 1
		// falls through into 2 and 3, so the message is printed three times with different
		// prefixes, and level 2 is printed twice. Levels 3 and 4 print once, and any other level
		// prints nothing.
		switch (level)
		{
			case 1 :
				// The prefixed mode prints its own leading entry, and it prints the level marker
				// only while trace handlers exist. The unprefixed mode always prints the marker.
				if (prefixed)
				{
					writer.print(messages[3]);
					if (traceHandlers != null)
						writer.print(messages[17]);
				}
				else
				{
					writer.print(messages[17]);
				}
				writer.println(msg);
				writer.flush();
				if (traceHandlers == null)
					break;
				// fall through
			case 2 :
				if (prefixed)
				{
					writer.print(messages[1]);
					if (traceHandlers != null)
						writer.print(messages[2]);
				}
				else
				{
					writer.print(messages[2]);
				}
				writer.println(msg);
				writer.flush();
				if (traceHandlers == null)
					break;
				// fall through
			case 3 :
			case 4 :
				if (prefixed)
				{
					writer.print(messages[19]);
					if (traceHandlers != null)
						writer.print(messages[4]);
				}
				else
				{
					writer.print(messages[4]);
				}
				writer.println(msg);
				writer.flush();
				break;
			default :
				break;
		}
	}

	public void clientInfo(String msg, int level)
	{
		info(msg, level);
	}

	public int askAllowSQLKeywords()
	{
		// Here 2 means yes and 1 means no. The other boolean-backed ask methods below use the same
		// mapping.
		return allowSqlKeywords ? 2 : 1;
	}

	public int askImportMetaData()
	{
		return importMetaData ? 2 : 1;
	}

	public int askImportSampleData()
	{
		return importSampleData ? 2 : 1;
	}

	public int askImportI18NPolicy()
	{
		return importI18NPolicy ? 2 : 1;
	}

	public boolean getInsertNewI18NKeysOnly()
	{
		return insertNewI18NKeysOnly;
	}

	public int askOverrideSequenceTypes(String datasource)
	{
		return overrideSequenceTypes ? 2 : 1;
	}

	public int askOverrideDefaultValues(String datasource)
	{
		return overrideDefaultValues ? 2 : 1;
	}

	public int askUserImportPolicy()
	{
		return userImportPolicy;
	}

	public boolean getAddUsersToAdministratorGroup()
	{
		return addUsersToAdminGroup;
	}

	public int getAllowDataModelChange(String dataSource)
	{
		// Two special token values are checked first: one allows every data source (2) and the
		// other denies every data source (1).
		if (messages[5].equals(dataModelChangeTokens))
		{
			return 2;
		}

		if (messages[6].equals(dataModelChangeTokens))
		{
			return 1;
		}

		// Any other non-null value is treated as a token list, and a data source is allowed only
		// if it is one of the tokens. Null tokens allow every data source.
		if (dataModelChangeTokens != null)
		{
			String[] tokens = Utils.getTokenElements(dataModelChangeTokens, "", true);
			if (Arrays.asList(tokens).contains(dataSource))
			{
				return 2;
			}
			return 1;
		}
		else
		{
			return 2;
		}
	}

	public boolean getDisplayDataModelChange()
	{
		return displayDataModelChange;
	}


	public String askProtectionPassword(String solutionName)
	{
		// This returns whatever setSolutionPassword stored, which stays null until that setter is
		// called.
		return getSolutionPassword();
	}

	public int askUpdateSequences()
	{
		return updateSequences ? 2 : 1;
	}

	public void setImporterUsername(String importerUsername)
	{
		this.importerUsername = importerUsername;
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel#getImporterUsername()
	 */
	public String getImporterUsername()
	{
		return importerUsername;
	}

	public String getSolutionPassword()
	{
		return solutionPassword;
	}

	public void setSolutionPassword(String solutionPassword)
	{
		this.solutionPassword = solutionPassword;
	}

	public boolean getSkipDatabaseViewsUpdate()
	{
		return skipDatabaseViewsUpdate;
	}

	public void setCompactSolutions(boolean compactSolutions)
	{
		this.compactSolutionsFlag = compactSolutions;
	}

	public boolean compactSolutions()
	{
		return this.compactSolutionsFlag;
	}

	public boolean allowImportEmptySolution()
	{
		return this.allowEmptySolution;
	}

	private static final String[] messages;
	static
	{
		// decode the message table: two encoded parts, each a sequence of length-prefixed chunks
		String[] decoded = new String[21];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// The first part uses a first chunk length of 32 (' ') and key 31. When that part is used
		// up, the second part starts with length 58 (':'), key 72 and pos reset to -1. The
		// lastPart flag ends the loop after the second part, and the two parts together fill the
		// 21 entries.
		int chunkLength = ' ';
		int key = 31;
		boolean lastPart = false;
		int pos = -1;

		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do
			{
				// Each char is XORed with key XOR the seven-value cycle, with index restarting for
				// every chunk.
				chars[index] = (char)(chars[index] ^ (key ^ (new int[]
					{
						106, 16, 46, 32, 63, 5, 35
					})[index % 7]));
				++index;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();

			if ((pos += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(pos);
			}
			else if (lastPart)
			{
				break;
			}
			else
			{
				encoded = "";
				encodedLength = encoded.length();
				chunkLength = ':';
				key = 72;
				lastPart = true;
				pos = -1;
			}
		}
		messages = decoded;
	}
}
