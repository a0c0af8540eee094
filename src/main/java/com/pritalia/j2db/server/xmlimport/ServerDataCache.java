package com.pritalia.j2db.server.xmlimport;

import java.util.HashMap;
import java.util.Map;

class ServerDataCache
{
	final JarXmlParser context;
	String name;
	Map<String, HashMap<String, Integer>> counters;

	private ServerDataCache(JarXmlParser context)
	{
		this.context = context;
		this.name = null;
		this.counters = new HashMap<String, HashMap<String, Integer>>();
	}

	// package access to the private constructor, the second argument is not used
	ServerDataCache(JarXmlParser context, ServerDataCache unused)
	{
		this(context);
	}
}
