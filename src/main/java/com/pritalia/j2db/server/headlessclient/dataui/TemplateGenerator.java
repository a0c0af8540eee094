package com.pritalia.j2db.server.headlessclient.dataui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generates the html templates of the forms of the web client; keeps them per form until the cache is cleared.
 */
public class TemplateGenerator
{
	private static final Map<String, String> formCache = new ConcurrentHashMap<String, String>();

	private TemplateGenerator()
	{
	}

	/**
	 * Forgets all generated templates, e.g. when the look and feel or the components change.
	 */
	public static void clearFormCache()
	{
		formCache.clear();
	}
}
