package com.pritalia.j2db.server.shared;

import java.util.Locale;
import java.util.Properties;

/**
 * Loads the i18n messages of a solution from the repository into properties.
 */
public interface IApplicationServerMessagesLoader
{
	public void loadMessages(Properties properties, Locale locale, int solutionId, String keyPrefix, String[] keys);
}
