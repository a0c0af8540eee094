package com.pritalia.j2db.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * The templates of script methods (event handlers), kept by name; cleared when the server shuts down.
 */
public class MethodTemplate
{
	private static final Map<String, MethodTemplate> templates = new HashMap<String, MethodTemplate>();

	public static void clearTemplates()
	{
		synchronized (templates)
		{
			templates.clear();
		}
	}
}
