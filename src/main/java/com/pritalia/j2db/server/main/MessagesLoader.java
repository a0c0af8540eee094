/*
 * Loads translated messages for a solution into a caller-given Properties object using the
 * application server's local repository, settings and data server. Two loads run in a row into the
 * same properties, first with no i18n data source and then with the active solution's one; any
 * exception is logged and swallowed.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.shared.IApplicationServerMessagesLoader;
import com.pritalia.j2db.util.Debug;

import java.util.Locale;
import java.util.Properties;

/**
 * This class exists to be able to load translated messages from Pritalia ApplicationServer.
 * 
 */
public class MessagesLoader implements IApplicationServerMessagesLoader
{
	private final ApplicationServer applicationServer;

	MessagesLoader(ApplicationServer applicationServer)
	{
		this.applicationServer = applicationServer;
	}

	public void loadMessages(Properties properties, Locale locale, int solutionId, String keyPrefix, String[] keys)
	{
		try
		{
			// The solution id is resolved to its active root object; if that lookup or cast
			// throws, neither load runs.
			Solution sol = (Solution)applicationServer.getLocalRepository().getActiveRootObject(solutionId);

			// 1st try without an i18n data source
			Messages.loadMessagesFromDatabaseInternal(null, DataServerImpl.LOCALSERVER_CLIENT_ID, applicationServer.getSettings(),
				applicationServer.getDataServer(), applicationServer.getLocalRepository(), properties, locale, 0, null, null, keyPrefix, keys);
			// 2nd try using i18n from active solution
			Messages.loadMessagesFromDatabaseInternal(sol != null ? sol.getI18nDataSource() : null, DataServerImpl.LOCALSERVER_CLIENT_ID,
				applicationServer.getSettings(), applicationServer.getDataServer(), applicationServer.getLocalRepository(), properties, locale, 0, null, null,
				keyPrefix, keys);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}
