/*
 * Loads i18n messages into a Properties object for the local server client, taking settings, data
 * server and repository from the ApplicationServer. It loads twice into the same map, first with
 * no prefix and then with the active root solution's i18n data source, so the second pass can add
 * to or replace entries from the first. Any exception is logged, and the map keeps whatever was
 * loaded before it.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.dataprocessing.IFoundSetManagerInternal;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.dataprocessing.ClientIds;
import com.pritalia.j2db.server.shared.IApplicationServerMessagesLoader;
import com.pritalia.j2db.util.Debug;

import java.util.Locale;
import java.util.Properties;

public class MessagesLoader implements IApplicationServerMessagesLoader
{
	private final ApplicationServer server;

	MessagesLoader(ApplicationServer server)
	{
		this.server = server;
	}

	public void loadMessages(Properties messages, Locale locale, int solution_id, String server_name, String[] tables,
		IFoundSetManagerInternal foundSetManager)
	{
		try
		{
			// Fetched before either load so that its i18n data source is ready for the second
			// pass; a null solution makes the second pass use a null prefix, like the first.
			Solution active_root_solution = (Solution)server.getLocalRepository().getActiveRootObject(solution_id);
			Messages.loadMessagesFromDatabaseInternal(null, ClientIds.LOCALSERVER_CLIENT_ID, server.getSettings(), //
				server.getDataServer(), server.getLocalRepository(), messages, locale, 0, //
				null, null, server_name, tables, foundSetManager);
			// load messages again, now with the solution's i18n data source (if any)
			String i18n_prefix = active_root_solution != null ? active_root_solution.getI18nDataSource() : null;
			Messages.loadMessagesFromDatabaseInternal(i18n_prefix, ClientIds.LOCALSERVER_CLIENT_ID, server.getSettings(), //
				server.getDataServer(), server.getLocalRepository(), messages, locale, 0, //
				null, null, server_name, tables, foundSetManager);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}
