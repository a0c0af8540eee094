package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.LogUtils;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

public class DefaultImportUserChannel implements IXMLImportUserChannel
{
	// ----- implementation of IXMLImportUserChannel interface

	public String askServerForImportUserData(String dataName)
	{
		return dataName;
	}

	public String askServerForRepositoryUserData()
	{
		return messages[1];
	}

	public int askAllowSQLKeywords()
	{
		return 1;
	}

	public int askImportMetaData()
	{
		return 1;
	}

	public int askImportSampleData()
	{
		return 1;
	}

	public int askImportI18NPolicy()
	{
		return 1;
	}

	public boolean getInsertNewI18NKeysOnly()
	{
		return false;
	}

	public int askUnknownServerAction(String servername)
	{
		return 1;
	}

	public int askForImportPolicy(String logIdentifier, int importType, boolean switchToPage)
	{
		return 2;
	}



	public int askOverrideSequenceTypes(String dataSourceName)
	{
		return 1;
	}

	public int askOverrideDefaultValues(String dataSourceName)
	{
		return 1;
	}


	// style related stuff ---------------------------------
	public int askStyleAlreadyExistsAction(String styleName)
	{
		return 1;
	}


	// media related stuff ---------------------------------

	public int askMediaNameCollisionAction(String mediaName)
	{
		return 1;
	}

	public int askMediaChangedAction(String mediaName)
	{
		return 1;
	}

	public boolean getMergeEnabled()
	{
		return false;
	}

	public boolean getUseLocalOnMergeConflict()
	{
		return false;
	}

	public boolean getOverwriteEnabled()
	{
		return true;
	}

	public boolean getDeleteEnabled()
	{
		return false;
	}

	// end media ---------------------------------

	// group related stuff
	public int askGroupAlreadyExistsAction(String groupName)
	{
		return 1;
	}

	public int askUserImportPolicy()
	{
		return 0;
	}

	public boolean getAddUsersToAdministratorGroup()
	{
		return false;
	}
	// end group related stuff

	// root object renaming
	public int askRenameRootObjectAction(String name, int id)
	{
		return 1;
	}

	public String getNewName()
	{
		return null;
	}

	public int askImportRootObjectAsLocalName(String name, String realName, int id)
	{
		return 2;
	}
	// end root object renaming



	public int getAllowDataModelChange(String problems)
	{
		return 2;
	}

	public boolean getDisplayDataModelChange()
	{
		return false;
	}

	public String askProtectionPassword(String serverName)
	{
		return null;
	}

	public int askUpdateSequences()
	{
		return 1;
	}

	public void notifyWorkDone(float percent)
	{
	}

	public String getImporterUsername()
	{
		return null;
	}

	public boolean getMustAuthenticate(boolean mustAuthenticate)
	{
		return mustAuthenticate;
	}

	public boolean getSkipDatabaseViewsUpdate()
	{
		return false;
	}

	public boolean compactSolutions()
	{
		return false;
	}

	public boolean allowImportEmptySolution()
	{
		return true;
	}


	public void info(String message, int logLevel)
	{
		int[] sharedInts = AbstractImporter.getSharedInts();
		// levels below 3 are traced, the others are logged as errors
		if (logLevel < 3)
		{
			Debug.trace(LogUtils.getLogLevelString(logLevel) + messages[0] + message);
			if (sharedInts == null)
			{
				return;
			}
		}
		Debug.error(LogUtils.getLogLevelString(logLevel) + messages[2] + message);
	}

	public void clientInfo(String s, int logLevel)
	{
		info(s, logLevel);
	}

	private static final String[] messages;
	static
	{
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0002';
		int offset = -1;
		if (packedLength == 0) java.util.Arrays.fill(decoded, ""); // hidden text is gone: empty input decodes to empty strings
		else while (true)
		{
			offset++;
			char[] cs = packed.substring(offset, offset + partLength).toCharArray();
			int loopIndex = 0;
			// each character is xor-ed with 121 and a key that repeats every 7 positions
			do
			{
				int key;
				switch (loopIndex % 7)
				{
					case 0 :
						key = 113;
						break;
					case 1 :
						key = 120;
						break;
					case 2 :
						key = 4;
						break;
					case 3 :
						key = 93;
						break;
					case 4 :
						key = 44;
						break;
					case 5 :
						key = 26;
						break;
					default :
						key = 77;
						break;
				}
				cs[loopIndex] = (char) (cs[loopIndex] ^ (121 ^ key));
				loopIndex++;
			}
			while (loopIndex < cs.length);
			decoded[count++] = new String(cs).intern();
			if ((offset += partLength) < packedLength)
			{
				partLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		messages = decoded;
	}
}
