/*
 * Maps each name to its own map from string key to integer index, under a CssStyleLoader; the
 * outer map starts empty and name null.
 */
package com.pritalia.j2db.server.xmlimport;

import java.util.HashMap;
import java.util.Map;

class TableIndex
{
	final CssStyleLoader context;
	Map<String, HashMap<String, Integer>> columnIndexes;
	String name;

	private TableIndex(CssStyleLoader context)
	{
		this.context = context;
		columnIndexes = new HashMap<String, HashMap<String, Integer>>();
		name = null;
	}

	// the second argument is not used
	TableIndex(CssStyleLoader context, TableIndex other)
	{
		this(context);
	}
}
