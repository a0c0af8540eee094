/*
 * Writes import messages from the servlet import channel to the server log by severity.
 * Error-level messages from info are also handed to the owning ServletSolutionImporter. The
 * constructor passes every import option to the superclass unchanged and may install a shared
 * state array in ServerStarterUtils. Both overrides read that array on each call, and while it is
 * non-null a lower level also falls through to the higher-level log calls.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.j2db.server.servlets.ConfigServletImportUserChannel;
import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.util.Debug;

import java.io.PrintWriter;

class ConsoleUserChannel extends ConfigServletImportUserChannel
{
	final ServletSolutionImporter owner;

	ConsoleUserChannel(ServletSolutionImporter importer, PrintWriter out, boolean viewImportStatements, boolean doUserRelations, boolean updateExistingPasswords,
		boolean importLabels, boolean importMediaNames, boolean importServers, boolean importI18NData, boolean importValueLists, boolean importStyles,
		boolean importRelations, boolean importForms, boolean importMedia, boolean importSolution, int table_import, boolean assumeStringSurrIsUUID,
		String allowedSourceServers, boolean dropMediaTable, boolean dropMediaLookupTable, boolean startBackgroundTimers,
		boolean startAutomaticServerSideChangeDetectionNotification, boolean importHandledSolution)
	{
		super(out, viewImportStatements, doUserRelations, updateExistingPasswords, importLabels, importMediaNames, importServers, importI18NData,
			importValueLists, importStyles, importRelations, importForms, importMedia, importSolution, table_import, assumeStringSurrIsUUID,
			allowedSourceServers, dropMediaTable, dropMediaLookupTable, startBackgroundTimers, startAutomaticServerSideChangeDetectionNotification,
			importHandledSolution);

		owner = importer;
		// A fresh state array is installed only when the trace mode is 0, and it replaces any
		// array set before.
		if (XmlTraceHandler.getMode() == 0) ServerStarterUtils.setDecodeState(new int[4]);
	}

	@Override
	public void info(String value, int level)
	{
		int[] STATE = ServerStarterUtils.getDecodeState();
		switch (level)
		{
			case 1 :
				Debug.log(value);
				// With no state array, level 1 is only logged. With one, it also reaches warn,
				// error and addMessage.
				if (STATE == null) return;
				// fall through
			case 2 :
				Debug.warn(value);
				if (STATE == null) return;
				// fall through
			case 3 :
			case 4 :
				// Levels 3 and 4 share this branch. A level outside 1 to 4 matches no case and
				// logs nothing.
				Debug.error(value);
				owner.addMessage(value);
		}
	}

	@Override
	public void clientInfo(String value, int level)
	{
		// Same fall-through as info, but no level is passed to owner.addMessage.
		int[] STATE = ServerStarterUtils.getDecodeState();
		switch (level)
		{
			case 1 :
				Debug.log(value);
				if (STATE == null) return;
				// fall through
			case 2 :
				Debug.warn(value);
				if (STATE == null) return;
				// fall through
			case 3 :
			case 4 :
				Debug.error(value);
		}
	}


}
