package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.SQLEngine;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.ApplicationServer;
import com.pritalia.j2db.util.Debug;

import java.util.Locale;
import java.util.Properties;

/**
 * Loads the messages from the database.
 */
class MessageLoader
{
	/**
	 * Creates a new <code>MessageLoader</code>.
	 */
	MessageLoader()
	{
	}

	/**
	 * Loads the messages from the database into the given properties.
	 *
	 * @param defaults the properties the messages are loaded into.
	 * @param locale the locale to retrieve.
	 */
	void loadMessages(Properties defaults, Locale locale, int solutionRootId, String userName, String userPassword)
	{
		try
		{
			ApplicationServer server = ApplicationServer.getInstance();
			Solution solution = (Solution)server.getDeveloperRepository().getActiveRootObject(solutionRootId);

			// first load the messages not bound to a solution
			Messages.loadMessagesFromDatabase(null, SQLEngine.LOCALSERVER_CLIENT_ID, server.getSettings(), server.getSQLEngine(),
				server.getDeveloperRepository(), defaults, locale.getLanguage(), 0, null, null, userName, userPassword);
			// then load the messages of the active solution
			Messages.loadMessagesFromDatabase(solution, SQLEngine.LOCALSERVER_CLIENT_ID, server.getSettings(), server.getSQLEngine(),
				server.getDeveloperRepository(), defaults, locale.getLanguage(), 0, null, null, userName, userPassword);

		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}
