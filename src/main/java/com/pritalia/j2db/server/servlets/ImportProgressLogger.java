/*
 * Answers every question an XML import asks with a fixed choice taken from the upload form's flags
 * and the import mode, and writes the import's messages to the page as escaped HTML lines. The
 * constructor keeps only the flags that some answer reads. printImported is folded into
 * logDetails. setSolutionName has to be called before the import asks for a new name, because
 * getNewName and askRenameRootObjectAction read that name. Each write is flushed at once, so the
 * page shows progress while the import is still running.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

import java.io.PrintWriter;

/**
 * The admin import page's channel to an import: it answers the import's questions from the options of the upload form
 * (1 skip or keep, 2 yes, 3 overwrite, 4 rename) and writes the import's messages into the page while it runs.
 * Import modes: 0 add, 1 merge, 2 overwrite.
 */
class ImportProgressLogger implements IXMLImportUserChannel
{
	/**
	 * All page output goes through this writer, and every method that writes to it flushes right
	 * after.
	 */
	private final PrintWriter out;
	private final boolean logDetails;
	private final boolean excludeMedia;
	private final boolean excludeStyles;
	private final boolean ignoreDatabaseMirrorChanges;
	private final boolean excludeTranslations;
	private final boolean excludeServer;
	private final int importMode;
	private final boolean allowDataModelChanges;
	private final boolean skipDatabaseViewTables;
	/**
	 * Stays null until setSolutionName is called; getNewName treats an empty name the same as
	 * null.
	 */
	private String solutionName;

	ImportProgressLogger(PrintWriter out, boolean logDetails, boolean excludeForms, boolean excludeFunctions, boolean excludeValuelists,
		boolean excludeMedia, boolean excludeStyles, boolean excludeMenus, boolean ignoreDatabaseMirrorChanges, boolean excludeRelations,
		boolean excludeSolution, boolean excludeTranslations, boolean excludeServer, boolean updateRelativeVersion, int importMode,
		boolean versionIsReleaseNumber, boolean allowDataModelChanges, boolean skipDatabaseViewTables, boolean printImported)
	{
		this.out = out;
		// Either option turns on detail messages (priority 1) in info and the data model change
		// display.
		this.logDetails = logDetails || printImported;
		this.excludeMedia = excludeMedia;
		this.excludeStyles = excludeStyles;
		this.ignoreDatabaseMirrorChanges = ignoreDatabaseMirrorChanges;
		this.excludeTranslations = excludeTranslations;
		this.excludeServer = excludeServer;
		this.importMode = importMode;
		this.allowDataModelChanges = allowDataModelChanges;
		this.skipDatabaseViewTables = skipDatabaseViewTables;
	}

	void setSolutionName(String solutionName)
	{
		this.solutionName = solutionName;
	}

	public void info(String message, int priority)
	{
		// details (priority 1) only when asked for; warnings and errors always
		if (priority > 1 || logDetails)
		{
			// The message is escaped so its text cannot break the page markup.
			out.println(Utils.escapeMarkup(message) + "<br>");
			out.flush();
		}
	}

	public void clientInfo(String s, int logLevel)
	{
		info(s, logLevel);
	}

	public void notifyWorkDone(float percent)
	{
		// Writes a single space for each progress report and ignores the percentage.
		out.print(" ");
		out.flush();
	}

	public String askProtectionPassword(String serverName)
	{
		return null;
	}

	public String askServerForImportUserData(String dataName)
	{
		return dataName;
	}

	public String askServerForRepositoryUserData()
	{
		return null;
	}

	public String getImporterUsername()
	{
		return null;
	}

	public String getNewName()
	{
		// For example, an empty name gives null, so askRenameRootObjectAction does not choose to
		// rename.
		return solutionName == null || solutionName.length() == 0 ? null : solutionName;
	}

	public boolean allowImportEmptySolution()
	{
		return false;
	}

	public boolean compactSolutions()
	{
		return false;
	}

	public boolean getAddUsersToAdministratorGroup()
	{
		return false;
	}

	public boolean getDeleteEnabled()
	{
		// Deleting is allowed only in overwrite mode (2), the same case getOverwriteEnabled
		// checks.
		return importMode == 2;
	}

	public boolean getDisplayDataModelChange()
	{
		return logDetails;
	}

	public boolean getInsertNewI18NKeysOnly()
	{
		// Only overwrite mode replaces existing i18n keys; add and merge insert only new keys.
		return importMode != 2;
	}

	public boolean getMergeEnabled()
	{
		return importMode == 1;
	}

	public boolean getMustAuthenticate(boolean mustAuthenticate)
	{
		return mustAuthenticate;
	}

	public boolean getOverwriteEnabled()
	{
		return importMode == 2;
	}

	public boolean getSkipDatabaseViewsUpdate()
	{
		return skipDatabaseViewTables;
	}

	public boolean getUseLocalOnMergeConflict()
	{
		return false;
	}

	public int askAllowSQLKeywords()
	{
		return 1;
	}

	public int askForImportPolicy(String logIdentifier, int importType, boolean switchToPage)
	{
		return 2;
	}

	public int askGroupAlreadyExistsAction(String groupName)
	{
		// In overwrite mode an existing group is overwritten (3); in the other modes it is kept
		// (1).
		return importMode == 2 ? 3 : 1;
	}

	public int askImportI18NPolicy()
	{
		return excludeTranslations ? 1 : 2;
	}

	public int askImportMetaData()
	{
		return ignoreDatabaseMirrorChanges ? 1 : 2;
	}

	public int askImportRootObjectAsLocalName(String name, String realName, int id)
	{
		return importMode == 2 ? 2 : 1;
	}

	public int askImportSampleData()
	{
		return 1;
	}

	public int askMediaChangedAction(String mediaName)
	{
		// With media excluded, existing media is kept (1); otherwise it is overwritten (3).
		return excludeMedia ? 1 : 3;
	}

	public int askMediaNameCollisionAction(String mediaName)
	{
		return excludeMedia ? 1 : 3;
	}

	public int askOverrideDefaultValues(String dataSourceName)
	{
		return 1;
	}

	public int askOverrideSequenceTypes(String dataSourceName)
	{
		return 1;
	}

	public int askRenameRootObjectAction(String name, int id)
	{
		// For example, a new name "orders2" for root object "orders" gives 4 (rename); no new
		// name, or the same name, falls through to the mode rule.
		if (getNewName() != null && !getNewName().equals(name)) return 4;
		return importMode == 2 ? 3 : 1;
	}

	public int askStyleAlreadyExistsAction(String styleName)
	{
		return excludeStyles ? 1 : 3;
	}

	public int askUnknownServerAction(String servername)
	{
		// An unknown server is skipped (1) when servers are excluded; otherwise the answer is 2.
		return excludeServer ? 1 : 2;
	}

	public int askUpdateSequences()
	{
		return 1;
	}

	public int askUserImportPolicy()
	{
		return 0;
	}

	public int getAllowDataModelChange(String problems)
	{
		// The problems text is ignored; the answer depends only on the form flag.
		return allowDataModelChanges ? 2 : 1;
	}
}
